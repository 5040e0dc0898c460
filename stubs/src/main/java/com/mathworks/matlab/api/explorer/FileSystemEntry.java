/* Stand-in for the desktop host's file-browser plug-in API: an entry shown in the file browser; toString gives its path. */
package com.mathworks.matlab.api.explorer;

public interface FileSystemEntry {
    boolean isReal();

    boolean isFolder();

    FileLocation getLocation();
}

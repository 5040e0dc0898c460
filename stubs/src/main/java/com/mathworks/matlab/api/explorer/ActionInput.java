/* Stand-in for the desktop host's file-browser plug-in API: what an action acts on: the selection and the browsed folder. */
package com.mathworks.matlab.api.explorer;

import java.util.List;

public interface ActionInput {
    FileSystemEntry[] getSelectionArray();

    List<FileSystemEntry> getSelection();

    FileSystemEntry getLocation();
}

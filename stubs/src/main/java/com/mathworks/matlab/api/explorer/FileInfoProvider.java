/* Stand-in for the desktop host's file-browser plug-in API: a provider of entry decorations. */
package com.mathworks.matlab.api.explorer;

public interface FileInfoProvider {
    boolean isApplicable(FileSystemEntry entry);

    void configureDecorations(FileSystemEntry entry, FileDecorators decorators, FileDecorations decorations);
}

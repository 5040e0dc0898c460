package com.mathworks.matlab.api.explorer;

import java.util.List;

/** Stand-in for the desktop host's file-browser plug-in API: what an action acts on: the selection and the browsed folder. */
public interface ActionInput {
    FileSystemEntry[] getSelectionArray();

    List<FileSystemEntry> getSelection();

    FileSystemEntry getLocation();
}

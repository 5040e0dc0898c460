package com.mathworks.matlab.api.explorer;

/** Stand-in for the desktop host's file-browser plug-in API: the outcome of an action. */
public enum Status {
    COMPLETED
}

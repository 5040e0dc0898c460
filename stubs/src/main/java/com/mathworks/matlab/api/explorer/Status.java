/* Stand-in for the desktop host's file-browser plug-in API: the outcome of an action. */
package com.mathworks.matlab.api.explorer;

public enum Status {
    COMPLETED
}

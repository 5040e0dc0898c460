/* Stand-in for the desktop host's file-browser plug-in API: which selections an action applies to. */
package com.mathworks.matlab.api.explorer;

public enum SelectionMode {
    NOT_SELECTION_SENSITIVE, MULTIPLE_SELECTION_OR_CURRENT_LOCATION, EXPLICIT_SINGLE_FOLDER_SELECTION
}

/* Stand-in for the desktop host's file-browser plug-in API: the decorations an entry can have: closed and open icon. */
package com.mathworks.matlab.api.explorer;

public enum CoreFileDecoration {
    ICON, OPEN_ICON
}

/* Stand-in for the desktop host's icon scaling: icons are used as given. */
package com.mathworks.util;

import javax.swing.Icon;

public final class IconUtils {
    public static Icon scaleForDPI(Icon icon) {
        return icon;
    }
}

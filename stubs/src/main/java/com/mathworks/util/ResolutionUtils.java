/* Stand-in for the desktop host's DPI scaling: sizes are used as given. */
package com.mathworks.util;

public final class ResolutionUtils {
    public static int scaleSize(int pixels) {
        return pixels;
    }
}

package com.mathworks.util;

/** Stand-in for the desktop host's DPI scaling: sizes are used as given. */
public final class ResolutionUtils {
    public static int scaleSize(int pixels) {
        return pixels;
    }
}

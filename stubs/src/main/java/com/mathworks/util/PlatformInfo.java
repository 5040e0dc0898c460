package com.mathworks.util;

/** Stand-in for the desktop host's platform query. */
public final class PlatformInfo {
    public static boolean isWindows() {
        return System.getProperty("os.name", "").startsWith("Windows");
    }
}

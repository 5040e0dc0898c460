/* Stand-in for the desktop host's platform query. */
package com.mathworks.util;

public final class PlatformInfo {
    public static boolean isWindows() {
        return System.getProperty("os.name", "").startsWith("Windows");
    }
}

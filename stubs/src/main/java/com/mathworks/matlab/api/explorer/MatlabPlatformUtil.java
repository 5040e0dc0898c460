/* Stand-in for the desktop host's file-browser plug-in API: the platform query; this host is a desktop, never the online one. */
package com.mathworks.matlab.api.explorer;

public final class MatlabPlatformUtil {
    public static boolean isMatlabOnline() {
        return false;
    }
}

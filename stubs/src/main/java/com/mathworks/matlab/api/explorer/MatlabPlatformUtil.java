package com.mathworks.matlab.api.explorer;

/** Stand-in for the desktop host's file-browser plug-in API: the platform query; this host is a desktop, never the online one. */
public final class MatlabPlatformUtil {
    public static boolean isMatlabOnline() {
        return false;
    }
}

/* Stand-in for the desktop host's access to its language bridge (one recording instance). */
package com.mathworks.mlwidgets.explorer.util;

import com.mathworks.jmi.Matlab;

public final class MatlabUtils {
    private static final Matlab MATLAB = new Matlab();

    public static Matlab getMatlab() {
        return MATLAB;
    }
}

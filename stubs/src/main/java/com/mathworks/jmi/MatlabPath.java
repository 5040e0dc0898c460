/* Stand-in for the desktop host's current folder: changing it changes the folder the file browser shows. */
package com.mathworks.jmi;

import com.mathworks.mde.explorer.Explorer;
import java.io.File;

public final class MatlabPath {
    public static void setCurrentDirectory(File dir) {
        Explorer.getInstance().setCurrentFolder(dir);
    }
}

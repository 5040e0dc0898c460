/* Stand-in for the desktop host's file-browser plug-in API: where an entry lives; toString gives its path. */
package com.mathworks.matlab.api.explorer;

import java.io.File;

public final class FileLocation {
    private final File fFile;

    public FileLocation(File file) {
        fFile = file;
    }

    public File toFile() {
        return fFile;
    }

    @Override
    public String toString() {
        return fFile.getPath();
    }
}

package com.mathworks.storage.matlabdrivedesktop;

import com.mathworks.matlab.api.explorer.FileSystemEntry;
import com.mathworks.util.PlatformInfo;

import java.io.File;
import java.io.IOException;

final class MatlabDriveUtils {

    /**
     * True only for a real folder whose path equals the drive root. An empty drive path means
     * there is no drive, so nothing matches.
     */
    static boolean isMatlabDriveFolder(MatlabDriveAccess matlabDriveAccess, FileSystemEntry entry) {
        if (entry.isReal() && entry.isFolder()) {
            String matlabDrivePath = matlabDriveAccess.getMATLABDrivePath();
            if (matlabDrivePath.isEmpty()) {
                return false;
            } else {
                File entryPath = getPathForComparison(entry.getLocation().toFile());
                File mldrivePath = getPathForComparison(new File(matlabDrivePath));
                return entryPath.toPath().equals(mldrivePath.toPath());
            }
        } else {
            return false;
        }
    }

    /**
     * Unlike isMatlabDriveFolder, this does not require a real folder. Path.startsWith compares
     * whole name elements, so "/a/Drive2" is not under "/a/Drive". The root itself counts as
     * under.
     */
    static boolean isUnderMatlabDriveFolder(MatlabDriveAccess matlabDriveAccess, FileSystemEntry entry) {
        String matlabDrivePath = matlabDriveAccess.getMATLABDrivePath();
        if (matlabDrivePath.isEmpty()) {
            return false;
        } else {
            File entryPath = getPathForComparison(entry.getLocation().toFile());
            File mldrivePath = getPathForComparison(new File(matlabDrivePath));
            return entryPath.toPath().startsWith(mldrivePath.toPath());
        }
    }

    /**
     * Protection against links and mount points when running on a platform other than Windows.
     *
     * @param file the path to a file or folder that is to be used for path comparison
     * @return a File which will be either the same as the provided File when running on Windows, or
     * a File which is the canonical file as provided by {@link File#getCanonicalFile()}
     */
    private static File getPathForComparison(File file) {
        // On Windows, paths are compared as given, without resolving links.
        if (PlatformInfo.isWindows()) {
            return file;
        } else {
            try {
                return file.getCanonicalFile();
            } catch (IOException e) {
                return file; // on failure, just return the current file path
            }
        }
    }
}

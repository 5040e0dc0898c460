/*
 * Queries MATLAB Drive: whether it is running or enabled, its local path with optional tripwire
 * polling, its web URLs and certificate, and opening it on the web.
 */
package com.mathworks.storage.matlabdrivedesktop;

import java.net.URI;

public interface MatlabDriveAccess {
    boolean isMatlabDriveRunning();
    String getMATLABDrivePath();
    String getMATLABDrivePath(boolean poll);
    String getMATLABDrivePath(boolean pollTripwire, int maxPollSeconds);
    String getSelfSignedCertAsString();
    boolean viewMatlabDriveOnTheWeb();
    URI getRecentlyChangedFilesBaseUrl();
    URI getSharingBaseUrl();
    boolean isSharingIntegrationEnabled();
    boolean isMATLABDriveEnabled();
}

/*
 * Implements MatlabDriveAccess by delegating each query to static native functions in a library
 * loaded once when the class initializes. The path getters chain down to the two-argument form.
 * That form asks for the live drive location and calls the LKG lookup when the result is empty.
 * isMatlabDriveRunning only tests whether that final result is non-empty. The URL getters parse
 * the native strings with URI.create.
 */
package com.mathworks.storage.matlabdrivedesktop;

import java.net.URI;

public final class NativeMatlabDriveAccess implements MatlabDriveAccess {
    private static final String NATIVE_LIBRARY = "nativemldrivedesktop";

    static {
        // A load failure is swallowed, so the class still initializes, but each native method then
        // throws UnsatisfiedLinkError when called.
        try {
            System.loadLibrary(NATIVE_LIBRARY);
        } catch (Error error) {
            // a missing native library is ignored
        }
    }

    @Override
    public boolean isMatlabDriveRunning() {
        return !getMATLABDrivePath().isEmpty();
    }

    @Override
    public String getMATLABDrivePath() {
        return getMATLABDrivePath(false);
    }

    @Override
    public String getMATLABDrivePath(boolean poll) {
        // Asks for zero seconds of polling. NotRunningAction instead asks for up to 5 seconds
        // after it starts the connector.
        return getMATLABDrivePath(poll, 0);
    }

    @Override
    public String getMATLABDrivePath(boolean pollTripwire, int maxPollSeconds) {
        String mldrivePath = getMATLABDriveLocationNative(pollTripwire, maxPollSeconds);
        if (mldrivePath.isEmpty()) {
            mldrivePath = getLKGMATLABDriveLocationNative();
        }
        return mldrivePath;
    }

    @Override
    public String getSelfSignedCertAsString() {
        return getSelfSignedCertAsStringNative();
    }

    @Override
    public boolean viewMatlabDriveOnTheWeb() {
        return openWebInterfaceNative();
    }

    @Override
    public URI getRecentlyChangedFilesBaseUrl() {
        // URI.create throws IllegalArgumentException if the native string is not a valid URI.
        return URI.create(getRecentActivityBaseUrlNative());
    }

    @Override
    public URI getSharingBaseUrl() {
        return URI.create(getSharingBaseUrlNative());
    }

    @Override
    public boolean isSharingIntegrationEnabled() {
        return isSharingIntegrationEnabledNative();
    }

    @Override
    public boolean isMATLABDriveEnabled() {
        return isMATLABDriveEnabledNative();
    }

    private static native String getMATLABDriveLocationNative(boolean pollTripwire, int maxPollSeconds);

    private static native String getLKGMATLABDriveLocationNative();

    private static native boolean openWebInterfaceNative();

    private static native String getRecentActivityBaseUrlNative();

    private static native String getSharingBaseUrlNative();

    private static native String getSelfSignedCertAsStringNative();

    private static native boolean isSharingIntegrationEnabledNative();

    private static native boolean isMATLABDriveEnabledNative();
}

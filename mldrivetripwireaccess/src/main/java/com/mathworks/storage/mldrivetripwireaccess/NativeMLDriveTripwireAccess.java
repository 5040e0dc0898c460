/*
 * Implements the access interface by forwarding every call to a static native method from a
 * library loaded when the class initializes. Three connector root paths live in static
 * AtomicReferences shared by all instances, changed through static setters and resetters. Each
 * instance method reads the current root at call time, so roots must be set before the calls that
 * need them. An unset or reset root reaches native code as null.
 */
package com.mathworks.storage.mldrivetripwireaccess;

import java.util.concurrent.atomic.AtomicReference;

public final class NativeMLDriveTripwireAccess implements MLDriveTripwireAccess
{
    static
    {
        // When loading fails, the class still initializes and the failure only shows up once a
        // native method is first called.
        try
        {
            // The qualified name permits this forward reference, and because the field is a
            // compile-time constant its string is already available here.
            System.loadLibrary(NativeMLDriveTripwireAccess.NATIVE_LIBRARY);
        }
        // Errors while loading the native library are ignored
        catch(Error error)
        {
        }
    }

    private static final String NATIVE_LIBRARY = "nativemldrivetripwireaccess";
    /**
     * Being static, a root set once applies to every instance; each stays null until its setter
     * runs.
     */
    private static AtomicReference<String> CONNECTOR_ARCHIVE_ROOT = new AtomicReference<>();
    private static AtomicReference<String> CONNECTOR_USER_ROOT = new AtomicReference<>();
    private static AtomicReference<String> CONNECTOR_INSTALLATION_ROOT = new AtomicReference<>();

    public static void setConnectorArchiveRoot(final String connectorArchiveRoot)
    {
        CONNECTOR_ARCHIVE_ROOT.set(connectorArchiveRoot);
    }

    public static void setConnectorInstallationRoot(final String connectorInstallationRoot)
    {
        CONNECTOR_INSTALLATION_ROOT.set(connectorInstallationRoot);
    }

    public static void setConnectorUserRoot(final String connectorUserRoot)
    {
        CONNECTOR_USER_ROOT.set(connectorUserRoot);
    }

    /**
     * Resetting stores null, which the next native call receives in place of a path.
     */
    public static void resetConnectorArchiveRoot()
    {
        CONNECTOR_ARCHIVE_ROOT.set(null);
    }

    public static void resetConnectorInstallationRoot()
    {
        CONNECTOR_INSTALLATION_ROOT.set(null);
    }

    public static void resetConnectorUserRoot()
    {
        CONNECTOR_USER_ROOT.set(null);
    }

    @Override
    public InstallConnectorResult installAndStartConnector(final String dduxString)
    {
        // Installation uses the archive and installation roots; the user root plays no part here.
        return installAndStartConnectorNative(dduxString, CONNECTOR_ARCHIVE_ROOT.get(), CONNECTOR_INSTALLATION_ROOT.get());
    }

    @Override
    public StartConnectorResult startConnector()
    {
        // Starting, discovery and the running check all depend only on the user root.
        return startConnectorNative(CONNECTOR_USER_ROOT.get());
    }

    @Override
    public DiscoverConnectorResult isConnectorInstalled()
    {
        return isConnectorInstalledNative(CONNECTOR_USER_ROOT.get());
    }

    @Override
    public boolean isConnectorRunning()
    {
        return isConnectorRunningNative(CONNECTOR_USER_ROOT.get());
    }

    @Override
    public int getUserLicenseType()
    {
        return getUserLicenseTypeNative();
    }

    @Override
    public boolean getIsStaff()
    {
        return getIsStaffNative();
    }

    @Override
    public TripwireSetting getTripwireSetting()
    {
        return getTripwireSettingNative();
    }

    @Override
    public void setTripwireSetting(final TripwireSetting flag)
    {
        setTripwireSettingNative(flag);
    }

    private static native InstallConnectorResult installAndStartConnectorNative(final String dduxString,
                                                                                final String archiveRoot,
                                                                                final String installationRoot);

    private static native StartConnectorResult startConnectorNative(final String userRoot);

    private static native DiscoverConnectorResult isConnectorInstalledNative(final String userRoot);

    private static native boolean isConnectorRunningNative(final String userRoot);

    private static native int getUserLicenseTypeNative();

    private static native boolean getIsStaffNative();

    private static native TripwireSetting getTripwireSettingNative();

    private static native void setTripwireSettingNative(TripwireSetting flag);
}

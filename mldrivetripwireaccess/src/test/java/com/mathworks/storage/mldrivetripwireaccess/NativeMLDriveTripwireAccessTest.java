/*
 * Drives NativeMLDriveTripwireAccess through installing, discovering, starting and running checks,
 * and through reading and writing the tripwire setting. setRoots points the installation and user
 * roots into a temporary folder and prepares an archive holding a connector-version file. The
 * archive root itself is set only inside the test, so the first calls run with no archive. The
 * roots are set through static methods, so resetRoots restores all three after each test.
 */
package com.mathworks.storage.mldrivetripwireaccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Connector access through the connector stand-in, with temporary roots.
 */
public class NativeMLDriveTripwireAccessTest
{
    @Rule
    public TemporaryFolder fRoots = new TemporaryFolder();

    private final MLDriveTripwireAccess fAccess = new NativeMLDriveTripwireAccess();
    private Path fArchive;
    private Path fUser;

    @Before
    public void setRoots() throws Exception
    {
        fArchive = fRoots.newFolder("archive").toPath();
        // The user root is only resolved here, not created; the "running" file checked later
        // exists under it only after installation.
        fUser = fRoots.getRoot().toPath().resolve("user");
        Files.writeString(fArchive.resolve("connector-version"), "2.1\n");
        NativeMLDriveTripwireAccess.setConnectorInstallationRoot(fRoots.getRoot() + File.separator + "installation");
        NativeMLDriveTripwireAccess.setConnectorUserRoot(fUser.toString());
    }

    @After
    public void resetRoots()
    {
        NativeMLDriveTripwireAccess.resetConnectorArchiveRoot();
        NativeMLDriveTripwireAccess.resetConnectorInstallationRoot();
        NativeMLDriveTripwireAccess.resetConnectorUserRoot();
    }

    @Test
    public void installStartDiscoverAndRunning() throws Exception
    {
        // With no archive root set, installation fails, and discovery and start both report
        // NOT_FOUND.
        assertEquals(InstallConnectorResult.INSTALL_FAILED, fAccess.installAndStartConnector("ADDRESS_BAR"));
        assertEquals(DiscoverConnectorResult.NOT_FOUND, fAccess.isConnectorInstalled());
        assertEquals(StartConnectorResult.NOT_FOUND, fAccess.startConnector());
        assertFalse(fAccess.isConnectorRunning());

        // Pointing the archive root at the folder with the version file is what lets installation
        // succeed.
        NativeMLDriveTripwireAccess.setConnectorArchiveRoot(fArchive.toString());
        assertEquals(InstallConnectorResult.INSTALLED_AND_STARTED, fAccess.installAndStartConnector("ADDRESS_BAR"));
        assertEquals(DiscoverConnectorResult.INSTALLED, fAccess.isConnectorInstalled());
        assertTrue(fAccess.isConnectorRunning());

        // Deleting the "running" file under the user root alone makes the connector count as not
        // running, and startConnector creates it again.
        Files.delete(fUser.resolve("running"));
        assertFalse(fAccess.isConnectorRunning());
        assertEquals(StartConnectorResult.STARTED, fAccess.startConnector());
        assertTrue(fAccess.isConnectorRunning());

        // A fresh user root starts with the setting UNSET.
        assertEquals(TripwireSetting.UNSET, fAccess.getTripwireSetting());
        fAccess.setTripwireSetting(TripwireSetting.SET);
        assertEquals(TripwireSetting.SET, fAccess.getTripwireSetting());
    }
}

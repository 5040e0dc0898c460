package com.mathworks.storage.matlabdrivedesktop;

import com.mathworks.storage.mldrivetripwireaccess.DiscoverConnectorResult;
import com.mathworks.storage.mldrivetripwireaccess.MLDriveTripwireAccess;
import com.mathworks.storage.mldrivetripwireaccess.TripwireSetting;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

/* This is a class that decides whether the Tripwire button should be enabled by default. We can make
the button enabled by default for certain users.
 */

public final class TripwireEnabler {

    /**
     * Enables the Tripwire button by default for the specific users.
     * This is a public API call in regards to the Desktop module.
     *
     * @param mlDriveTripwireAccess
     * @param overrideSandboxAutoOptIn
     */
    public static void enable(MLDriveTripwireAccess mlDriveTripwireAccess, boolean overrideSandboxAutoOptIn) {

        PackageLogger.LOGGER.fine("enable with overrideSandboxAutoOptIn = " + overrideSandboxAutoOptIn);
        // Once the setting is SET, later calls do nothing. The user-type check runs first, so the
        // connector is only queried when the user type does not qualify.
        if (!isDefaultVisibilityAlreadySet(mlDriveTripwireAccess) &&
            (isDefaultEnabledUserType(mlDriveTripwireAccess, overrideSandboxAutoOptIn) || isConnectorInstalled(mlDriveTripwireAccess))) {
                // The setting is saved before the button is shown. makeButtonVisible only queues
                // the change, so the setting is already SET before the button appears.
                saveTripwireSetting(mlDriveTripwireAccess);
                PackageLogger.LOGGER.fine("Calling makeButtonVisible()");
                TripwireButtonVisibility.makeButtonVisible();
                PackageLogger.LOGGER.fine("Called makeButtonVisible()");
        }
    }

    /**
     * Enables the Tripwire button by default for the specific users, without overriding the sandbox auto-opt in.
     * This is a public API call in regards to the Desktop module.
     *
     * @param mlDriveTripwireAccess
     */
    public static void enable(MLDriveTripwireAccess mlDriveTripwireAccess) {
        PackageLogger.LOGGER.fine("enable with default (false) sandbox auto-opt in override");
        enable(mlDriveTripwireAccess, false);
    }

    private static boolean isDefaultVisibilityAlreadySet(MLDriveTripwireAccess mlDriveTripwireAccess) {
        boolean ret = mlDriveTripwireAccess.getTripwireSetting().equals(TripwireSetting.SET);
        PackageLogger.LOGGER.fine("isDefaultVisibilityAlreadySet = " + ret);
        return ret;
    }

    /* When updating/adding user types, add them to the fDefaultEnabledLicenseUseValues list below. */
    private static final List<Integer> fDefaultEnabledLicenseUseValues = new ArrayList<>(Arrays.asList(new Integer[] {220, 210, 200, 180, 150, 130, 120, 110, 100}));

    private static boolean isDefaultEnabledUserType(MLDriveTripwireAccess mlDriveTripwireAccess, boolean overrideSandboxAutoOptIn) {
        PackageLogger.LOGGER.fine("isDefaultEnabledUserType called with overrideSandboxAutoOptIn = " + overrideSandboxAutoOptIn);
        // Sandbox auto opt-in applies only when the caller does not override it and the sandbox
        // check passes.
        if (!overrideSandboxAutoOptIn && isSandbox())
        {
            // Any non-empty value, even "false", turns the sandbox opt-in off and falls through to
            // the staff and license checks.
            String sandboxOverride = System.getenv("MLC_TRIPWIRE_DISABLE_SANDBOX_AUTO_OPT_IN");
            if (sandboxOverride == null || sandboxOverride.isEmpty()) {
                PackageLogger.LOGGER.fine("isDefaultEnabledUserType sandboxOverride not set");
                return true;
            }
        }
        // Staff installs are enabled whatever their license type.
        if (isStaffInstall(mlDriveTripwireAccess)) {
            PackageLogger.LOGGER.fine("isDefaultEnabledUserType: this is a staff install, returning true");
            return true;
        }

        int userType = mlDriveTripwireAccess.getUserLicenseType();
        PackageLogger.LOGGER.fine("isDefaultEnabledUserType userType = " + userType);
        // userType is boxed to Integer, so it is matched by value against
        // fDefaultEnabledLicenseUseValues.
        boolean ret = fDefaultEnabledLicenseUseValues.contains(userType);
        PackageLogger.LOGGER.fine("isDefaultEnabledUserType = " + ret);
        return ret;
    }

    private static boolean isConnectorInstalled(MLDriveTripwireAccess mlDriveTripwireAccess) {
        DiscoverConnectorResult connectorResult = mlDriveTripwireAccess.isConnectorInstalled();
        // REQUIRES_UPDATE also counts as installed here, so an outdated connector still enables
        // the button.
        boolean ret = connectorResult.equals(DiscoverConnectorResult.INSTALLED) || connectorResult.equals(DiscoverConnectorResult.REQUIRES_UPDATE);
        PackageLogger.LOGGER.fine("isConnectorInstalled = " + ret);
        return ret;
    }

    private static void saveTripwireSetting(MLDriveTripwireAccess mlDriveTripwireAccess) {
        mlDriveTripwireAccess.setTripwireSetting(TripwireSetting.SET);
    }

    /**
     * Check if this is a staff install.
     *
     * @param mlDriveTripwireAccess
     * @return true if this is a staff install
     */
    private static boolean isStaffInstall(MLDriveTripwireAccess mlDriveTripwireAccess) {
        return mlDriveTripwireAccess.getIsStaff();
    }

    /*
    * Call to check whether this is a Sandbox (CI) run.
    */
    private static boolean isSandbox() {
        String isSandbox = "";
        boolean ret = false;
        // A sandbox needs both a non-empty MW_ANCHOR and an mw_anchor file inside that directory
        // that mentions MW_CLUSTER.
        isSandbox = System.getenv("MW_ANCHOR");

        if ((isSandbox != null) && !isSandbox.isEmpty())
        {
            ret = anchorFileContentExists(isSandbox);
        }
        PackageLogger.LOGGER.fine("isSandbox = " + ret);
        return ret;
    }

    /*
    * Check if the $MW_ANCHOR/mw_anchor file mentions a cluster. If it does, we are probably in a sandbox.
    */
    private static boolean anchorFileContentExists(String isSandbox) {
        try {
            /* Read the contents of $mw_anchor/mw_anchor file contents */
            Path contents = Paths.get(isSandbox, "mw_anchor");
            // A missing or unreadable file throws, and that is reported as not a sandbox.
            try (Scanner inFile = new Scanner(contents.toFile())) {

                while (inFile.hasNextLine()) {
                    // Reads whitespace-separated tokens, and any token containing MW_CLUSTER as a
                    // substring matches.
                    String temp = inFile.next();
                    if (temp.contains("MW_CLUSTER")) {
                        PackageLogger.LOGGER.fine("anchorFileContentExists = true");
                        return true; // file has contents, we are in a Sandbox
                    }
                }
            }
        } catch(Exception e) {
            PackageLogger.LOGGER.fine("anchorFileContentExists check failed (i.e. not in a sandbox) with Exception " + e.getMessage());
            return false;
        }
        PackageLogger.LOGGER.fine("anchorFileContentExists = false");
        return false;
    }

}

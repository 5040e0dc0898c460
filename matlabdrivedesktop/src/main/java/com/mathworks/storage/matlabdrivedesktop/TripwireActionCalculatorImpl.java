package com.mathworks.storage.matlabdrivedesktop;

import com.mathworks.storage.mldrivetripwireaccess.DiscoverConnectorResult;
import com.mathworks.storage.mldrivetripwireaccess.MLDriveTripwireAccess;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * TripwireActionCalculatorImpl can determine which {@link TripwireAction} implementation
 * should be run based on the state.
 */
public class TripwireActionCalculatorImpl implements TripwireActionCalculator {

    private final MatlabDriveAccess fMatlabDriveAccess;
    private final MLDriveTripwireAccess fTripwireAccess;
    /**
     * Passed unchanged to the update-required and not-installed actions; the other actions are
     * built without it.
     */
    private static final String TRIPWIRE_ID = "ADDRESS_BAR";
    private final TripwireConnectivity fConnectivityChecker;

    /**
     * Construct a TripwireActionCalculatorImpl instance with a given instance of MatlabDriveAccess
     * and MLDriveTripwireAccess. This uses a default implementation of TripwireConnectivity; another
     * constructor accepts a custom implementation.
     *
     * @param matlabDriveAccess
     * @param tripwireAccess
     */
    public TripwireActionCalculatorImpl(MatlabDriveAccess matlabDriveAccess, MLDriveTripwireAccess tripwireAccess) {
        fMatlabDriveAccess = matlabDriveAccess;
        fTripwireAccess = tripwireAccess;
        // The default checker makes a real network connection every time isOffline is called.
        fConnectivityChecker = new TripwireConnectivityImpl();
    }

    /**
     * Construct a TripwireActionCalculatorImpl instance with a given instance of MatlabDriveAccess,
     * MLDriveTripwireAccess and TripwireConnectivity.
     *
     * @param matlabDriveAccess
     * @param tripwireAccess
     * @param connectivityChecker
     */
    public TripwireActionCalculatorImpl(MatlabDriveAccess matlabDriveAccess, MLDriveTripwireAccess tripwireAccess,
                                        TripwireConnectivity connectivityChecker ) {
        fMatlabDriveAccess = matlabDriveAccess;
        fTripwireAccess = tripwireAccess;
        fConnectivityChecker = connectivityChecker;
    }

    /**
     * Returns the calculated {@link TripwireAction} based on the state.
     *
     * @return {@code TripwireAction} based on the current state
     */
    @Override
    public TripwireAction getAction() {
        // An empty path means no MATLAB Drive folder is set. It is the only state that goes on to
        // query the connector.
        String matlabDrivePath = fMatlabDriveAccess.getMATLABDrivePath();
        boolean isEmpty = matlabDrivePath.isEmpty();
        // Paths.get("") is the empty path, which Files.exists resolves against the working
        // directory and normally reports as existing. So isAccessible is only meaningful together
        // with !isEmpty.
        boolean isAccessible = Files.exists(Paths.get(matlabDrivePath));
        if (isEmpty)
            PackageLogger.LOGGER.fine("MATLAB Drive folder is empty.");
        else
            PackageLogger.LOGGER.fine("MATLAB Drive folder: " + matlabDrivePath);

        // A folder that is set but missing on disk counts as not configured, without asking the
        // connector.
        if (!isEmpty && isAccessible) {
            PackageLogger.LOGGER.fine("MATLAB Drive folder exists and accessible: " + matlabDrivePath);
            return new RunningAction(fMatlabDriveAccess); // MATLAB Drive folder is set and accessible on the filesystem
        }
        else if (!isEmpty && !isAccessible) {
            PackageLogger.LOGGER.fine("MATLAB Drive folder is obtained from Connector but not accessible on the filesystem.");
            return new NotConfiguredAction();
        }
        else {
            // MATLAB Drive Folder is empty.
            DiscoverConnectorResult result = fTripwireAccess.isConnectorInstalled();
            // INSTALLED splits on whether the connector is running, and REQUIRES_UPDATE goes
            // straight to the update action. Any other result is treated as not installed.
            if (result.equals(DiscoverConnectorResult.INSTALLED)) {
                if (fTripwireAccess.isConnectorRunning()) {
                    PackageLogger.LOGGER.fine("MATLAB Connector is installed and running but no MATLAB Drive folder set.");
                    return new NotConfiguredAction();
                } else {
                    PackageLogger.LOGGER.fine("Connector is installed but not running.");
                    return new NotRunningAction(fMatlabDriveAccess, fTripwireAccess);
                }
            }
            else if (result.equals(DiscoverConnectorResult.REQUIRES_UPDATE)) {
                PackageLogger.LOGGER.fine("Connector needs update.");
                return new NotRunningUpdateRequiredAction(fTripwireAccess, TRIPWIRE_ID);
            }
            else {
                // Check for offline connectivity
                if (fConnectivityChecker.isOffline()) {
                    // Reached only when the connector is neither installed nor awaiting update.
                    // Being offline takes precedence over offering an install.
                    PackageLogger.LOGGER.fine("Connector is not installed and connectivity status is offline.");
                    return new OfflineAction();
                }
                else {
                    PackageLogger.LOGGER.fine("Connector is not installed.");
                    return new NotInstalledAction(fTripwireAccess, TRIPWIRE_ID);
                }
            }
        }
    }
}

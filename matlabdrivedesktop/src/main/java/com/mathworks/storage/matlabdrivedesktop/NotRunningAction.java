package com.mathworks.storage.matlabdrivedesktop;

import com.mathworks.jmi.MatlabPath;
import com.mathworks.storage.mldrivetripwireaccess.MLDriveTripwireAccess;
import com.mathworks.storage.mldrivetripwireaccess.StartConnectorResult;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * An implementation of {@link TripwireAction} for the case where MATLAB Drive is configured for this user on this computer
 * but is not running. This action starts up the connector application and, if it started, sets the Current Folder.
 *
 */
public class NotRunningAction implements TripwireAction {
    /**
     * Listeners are kept in a plain list without locking and are notified in the order they were
     * added.
     */
    private final List<ActionFinishListener> fListeners = new ArrayList<ActionFinishListener>();
    private final MatlabDriveAccess fMatlabDriveAccess;
    private final MLDriveTripwireAccess fTripwireAccess;

    /**
     * Standard constructor.
     */
    public NotRunningAction(MatlabDriveAccess matlabDriveAccess, MLDriveTripwireAccess tripwireAccess) {
        fMatlabDriveAccess = matlabDriveAccess;
        fTripwireAccess = tripwireAccess;
    }

    @Override
    public void addActionFinishListener(ActionFinishListener listener) {
        fListeners.add(listener);
    }

    @Override
    public void run() {
        // This runs synchronously on the calling thread, so startConnector and the path poll below
        // block it.
        try {
            StartConnectorResult result = fTripwireAccess.startConnector();
            if(result.equals(StartConnectorResult.STARTED)){
                // After a successful start, this polls up to 5 seconds for the drive path to become
                // available.
                String matlabDrivePath = fMatlabDriveAccess.getMATLABDrivePath(true, 5);
                PackageLogger.LOGGER.fine("MATLAB Drive Path: " + matlabDrivePath);
                MatlabPath.setCurrentDirectory(new File(matlabDrivePath));
            } else{
                PackageLogger.LOGGER.fine("Starting Connector failed, actual result: " + result.toString());
            }
        } finally {
            // Listeners are notified whether or not the connector started, also when a call threw.
            for (ActionFinishListener listener : fListeners) {
                listener.onFinish();
            }
        }
    }

    @Override
    public void reRun() {
        // Nothing to do when the action is already running
    }
}

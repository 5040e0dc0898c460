package com.mathworks.storage.matlabdrivedesktop;

import com.mathworks.jmi.MatlabPath;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * An implementation of {@link TripwireAction} for the case where MATLAB Drive is running and configured
 * for this user on this computer.
 * <p>
 * This action is fairly simple. It sets the Current Folder to the MATLAB Drive folder.
 *
 */
public class RunningAction implements TripwireAction {
    private final List<ActionFinishListener> fListeners = new ArrayList<ActionFinishListener>();
    private final MatlabDriveAccess fAccess;

    /**
     * Standard constructor.
     */
    public RunningAction(MatlabDriveAccess mldriveAccess) {
        fAccess = mldriveAccess;
    }

    @Override
    public void addActionFinishListener(ActionFinishListener listener) {
        fListeners.add(listener);
    }

    @Override
    public void run() {
        // This uses the non-polling lookup, so the drive is expected to be running already.
        String mldrivePath = fAccess.getMATLABDrivePath();
        MatlabPath.setCurrentDirectory(new File(mldrivePath));

        // Listeners fire after the current folder has changed, on the thread that called run.
        for (ActionFinishListener listener : fListeners) {
            listener.onFinish();
        }
    }

    @Override
    public void reRun() {
        // Nothing to do when the action is already running
    }
}

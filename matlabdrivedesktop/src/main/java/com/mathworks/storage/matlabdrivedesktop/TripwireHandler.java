package com.mathworks.storage.matlabdrivedesktop;

import com.mathworks.storage.mldrivetripwireaccess.MLDriveTripwireAccess;
import com.mathworks.storage.mldrivetripwireaccess.NativeMLDriveTripwireAccess;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The TripwireHandler handles the addressbar click action, and coordinates all the relevant
 * actions.
 */
public class TripwireHandler implements ActionFinishListener {
    private final MatlabDriveAccess fMatlabDriveAccess;
    private final MLDriveTripwireAccess fTripwireAccess;
    private final TripwireActionCalculator fActionCalculator;
    private final ExecutorService fExecutor;
    /**
     * Non-null while an action is in progress. Guarded by fLock, and cleared by onFinish so the
     * next click computes a fresh action.
     */
    private TripwireAction fAction = null;
    private final Lock fLock = new ReentrantLock();

    /**
     * Constructor for TripwireHandler.
     */
    public TripwireHandler() {
        // Uses the native access implementations and the default action calculator.
        this(new NativeMatlabDriveAccess(), new NativeMLDriveTripwireAccess());
    }

    /**
     * Constructor for TripwireHandler, with the ability to inject TripwireActionCalculator impl.
     *
     * @param matlabDriveAccess {@link MatlabDriveAccess} impl.
     * @param tripwireAccess {@link com.mathworks.storage.mldrivetripwireaccess.MLDriveTripwireAccess} impl.
     * @param actionCalculator {@link TripwireActionCalculator} impl.
     */
    public TripwireHandler(MatlabDriveAccess matlabDriveAccess, MLDriveTripwireAccess tripwireAccess,
                           TripwireActionCalculator actionCalculator) {
        fMatlabDriveAccess = matlabDriveAccess;
        fTripwireAccess = tripwireAccess;
        fActionCalculator = actionCalculator;
        // A single thread runs the submitted run and reRun tasks one after another in submission
        // order, so they never overlap.
        fExecutor = Executors.newSingleThreadExecutor();
    }

    /**
     * Constructor for TripwireHandler.
     */
    public TripwireHandler(MatlabDriveAccess matlabDriveAccess, MLDriveTripwireAccess tripwireAccess) {
        fMatlabDriveAccess = matlabDriveAccess;
        fTripwireAccess = tripwireAccess;
        fActionCalculator = new TripwireActionCalculatorImpl(fMatlabDriveAccess, fTripwireAccess);
        fExecutor = Executors.newSingleThreadExecutor();
    }

    /**
     * This method handles the addressbar click action.
     */
    public void handleClick() {
        PackageLogger.LOGGER.fine("handleClick(): MATLAB Drive tripwire button has been clicked.");
        // using a lock to ensure no race condition while checking/setting fAction
        fLock.lock();
        try {
            // The action is computed on the calling thread while the lock is held. With the
            // default calculator this can include a network check with a 5-second connect timeout.
            if (fAction == null) {
                // begin the calculated action
                fAction = fActionCalculator.getAction();
                // The listener is registered before the task is submitted, so a finish reported
                // from run() reaches onFinish.
                fAction.addActionFinishListener(this);
                fExecutor.submit(new Runnable() {
                    @Override
                    public void run() {
                        fAction.run();
                    }
                });
            } else {
                // non-null action, run it again; taken now, as onFinish may clear the field first
                final TripwireAction action = fAction;
                fExecutor.submit(new Runnable() {
                    @Override
                    public void run() {
                        action.reRun();
                    }
                });
            }
        } finally {
            fLock.unlock();
        }
    }

    @Override
    public void onFinish() {
        // when the action is done, dispose the TripwireAction
        // using a lock to ensure no race condition when setting fAction
        fLock.lock();
        try {
            // Cleared under the same lock as handleClick, so the next click starts a newly
            // calculated action.
            fAction = null;
        } finally {
            fLock.unlock();
        }
    }
}

package com.mathworks.storage.matlabdrivedesktop;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Class for running tripwire action that has an associated GUI.
 */
abstract class AbstractTripwireGUIAction implements TripwireAction, GUICloseListener, TripwireAccessCall  {

    private final List<ActionFinishListener> fListeners = new ArrayList<ActionFinishListener>();

    /**
     * Null until a dialog is set, and cleared again on close or finish.
     */
    AbstractTripwireDialog fDialog;

    /**
     * A single thread runs access calls one at a time, in submission order. It is a daemon thread,
     * so queued calls do not keep the JVM alive, and it is shut down when the action finishes.
     */
    private final ExecutorService fExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(final Runnable runnable) {
            final Thread thread = new Thread(runnable, "TripwireAccessCallExecutor");
            thread.setDaemon(true);
            return thread;
        }
    });

    /**
     * True from submission until finish; while it is true, onClose leaves finishing to the
     * executor thread.
     */
    final AtomicBoolean fAccessCallRunning = new AtomicBoolean(false);

    /**
     * Set by the first finish, so a close that comes as the access call completes does not finish
     * the action a second time.
     */
    private boolean fFinished = false;

    @Override
    public void addActionFinishListener(ActionFinishListener finishListener) {
        fListeners.add(finishListener);
    }

    @Override
    public synchronized void onClose() {
        if (fDialog != null){
            fDialog.hideIfOpen();
            fDialog = null;
        }

        if (fAccessCallRunning.get()) {
            // If the access call is still running, return for now.
            // finish will be called when the call completes.
            return;
        } else {
            // The access call isn't running so we don't need to do any further work
            // Finish up here.
            finish();
        }
    }

    @Override
    public void tripwireAccessCall() {
        // Set before submitting, so an onClose that arrives before the task starts still defers to
        // it.
        fAccessCallRunning.set(true);
        fExecutor.execute(new Runnable() {
            public void run() {
                try {
                    doTripwireAccessCall();
                } finally {
                    // Once the access call has completed, or has thrown, call finish.
                    finish();
                }
            }
        });
    }

    abstract void doTripwireAccessCall();

    /**
     * Runs on the executor thread after an access call, otherwise on the thread calling onClose,
     * and listeners are notified on that same thread.
     */
    private synchronized void finish() {
        if (fFinished) {
            return;
        }
        fFinished = true;
        if (fDialog != null){
            fDialog.hideIfOpen();
            fDialog = null;
        }

        // Set the access-call-running state to false before notifying the listeners.
        fAccessCallRunning.set(false);
        // Notify the listeners that we've finished.
        for (ActionFinishListener child : fListeners) {
            child.onFinish();
        }
        fExecutor.shutdown();
    }

    /**
     * Check if fDialog exists. Intended for use in testing.
     */
    protected boolean isDialogSet() {
        return fDialog != null;
    }

    /**
     * Get the current text displayed in the dialog.
     */
    protected String getDialogText() {
        // Empty string when no dialog is set.
        String dialogText = "";
        if (isDialogSet()) {
            dialogText = fDialog.getMessageAreaText();
        }
        return dialogText;
    }

    /**
     * Set the dialog fDialog for testing purposes, if it is currently unset. If it is already set, leave it.
     */
    protected void setDialogForTestingPurposesIfUnset(AbstractTripwireDialog dialog) {
        if (fDialog == null) {
            fDialog = dialog;
        }
    }
}

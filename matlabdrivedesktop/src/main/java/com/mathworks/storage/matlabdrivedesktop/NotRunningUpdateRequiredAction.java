/*
 * Handles the tripwire case where the connector must be updated before it can run. run shows an
 * updating dialog on the Swing event thread and starts the install-and-start access call at once,
 * with no user step first.
 */
package com.mathworks.storage.matlabdrivedesktop;

import com.mathworks.storage.mldrivetripwireaccess.MLDriveTripwireAccess;

import javax.swing.SwingUtilities;

public class NotRunningUpdateRequiredAction extends AbstractTripwireGUIAction {

    private final MLDriveTripwireAccess fTripwireAccess;
    private final String fDduxString;

    public NotRunningUpdateRequiredAction(MLDriveTripwireAccess tripwireAccess,
                                          String dduxString) {
        fTripwireAccess = tripwireAccess;
        fDduxString = dduxString;
    }

    @Override
    void doTripwireAccessCall() {
        fTripwireAccess.installAndStartConnector(fDduxString);
    }

    @Override
    public void run() {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                fDialog = new TripwireUpdatingDialog();
                fDialog.initialize();
                fDialog.addCloseListener(NotRunningUpdateRequiredAction.this);
                fDialog.setTripwireAccessCall(NotRunningUpdateRequiredAction.this);
                // Unlike the install action, this starts the access call as soon as the dialog is
                // wired up.
                fDialog.runTripwireAccessCall();
            }
        });
    }

    @Override
    public void reRun() {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // A replacement dialog created here is not given the access call and does not run
                // it.
                if (fDialog != null) {
                    fDialog.bringToFront();
                } else {
                    fDialog = new TripwireUpdatingDialog();
                    fDialog.initialize();
                    fDialog.addCloseListener(NotRunningUpdateRequiredAction.this);
                }
            }
        });
    }
}

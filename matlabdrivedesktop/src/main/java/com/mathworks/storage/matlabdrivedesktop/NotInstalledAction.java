/*
 * Handles the tripwire case where the connector is not installed. run opens an install dialog on
 * the Swing event thread and registers this action as both its close listener and its access call.
 * doTripwireAccessCall installs and starts the connector, passing the stored string along.
 */
package com.mathworks.storage.matlabdrivedesktop;

import com.mathworks.storage.mldrivetripwireaccess.MLDriveTripwireAccess;

import javax.swing.SwingUtilities;

public class NotInstalledAction extends AbstractTripwireGUIAction {

    private final MLDriveTripwireAccess fTripwireAccess;
    private final String fDduxString;

    public NotInstalledAction(MLDriveTripwireAccess tripwireAccess,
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
                fDialog = new TripwireInstallDialog();
                fDialog.initialize();
                fDialog.addCloseListener(NotInstalledAction.this);
                fDialog.setTripwireAccessCall(NotInstalledAction.this);
            }
        });
    }

    @Override
    public void reRun() {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // Opens a TripwireInstallingDialog only while an access call is running and
                // fDialog is still null. In every other case, fDialog is brought to the front.
                if (!fAccessCallRunning.get() || fDialog != null) {
                    fDialog.bringToFront();
                } else {
                    fDialog = new TripwireInstallingDialog();
                    fDialog.initialize();
                    fDialog.addCloseListener(NotInstalledAction.this);
                }
            }
        });
    }

}

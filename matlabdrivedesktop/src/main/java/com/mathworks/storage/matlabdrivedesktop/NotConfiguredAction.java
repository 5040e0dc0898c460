package com.mathworks.storage.matlabdrivedesktop;

import javax.swing.SwingUtilities;

/**
 * An implementation of {@link TripwireAction} for the case where MATLAB Drive is running but is not configured
 * for this user on this OS account on this computer.
 * <p>
 * When run, this action will open the not-configured dialog.
 *
 */
public class NotConfiguredAction extends AbstractTripwireGUIAction {

    /**
     * This dialog only informs the user, so the access call is a no-op.
     */
    @Override
    void doTripwireAccessCall() {
        // no access call to make here
    }

    @Override
    public void run() {
        // Dialog creation is deferred to the Swing event thread. fDialog is assigned only once
        // this runnable has run.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                fDialog = new TripwireNotConfiguredDialog();
                fDialog.initialize();
                fDialog.addCloseListener(NotConfiguredAction.this);
                fDialog.setTripwireAccessCall(NotConfiguredAction.this); // though we don't use this currently
            }
        });
    }

    @Override
    public void reRun() {
        // Brings the existing dialog forward instead of opening a second one.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                fDialog.bringToFront();
            }
        });
    }
}

/*
 * Shows the offline dialog on the Swing event thread. There is no access call to make, and a
 * repeat request only brings that dialog forward.
 */
package com.mathworks.storage.matlabdrivedesktop;

import javax.swing.SwingUtilities;

public class OfflineAction extends AbstractTripwireGUIAction {

    @Override
    void doTripwireAccessCall() {
        // no access call to make here
    }

    @Override
    public void run() {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                fDialog = new OfflineDialog();
                fDialog.initialize();
                fDialog.addCloseListener(OfflineAction.this);
                fDialog.setTripwireAccessCall(OfflineAction.this); // though we don't use this currently
            }
        });
    }

    @Override
    public void reRun() {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // Relies on run having already set fDialog, since nothing here creates one.
                fDialog.bringToFront();
            }
        });
    }
}

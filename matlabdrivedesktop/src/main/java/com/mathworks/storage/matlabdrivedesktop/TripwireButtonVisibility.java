package com.mathworks.storage.matlabdrivedesktop;

import com.mathworks.mde.explorer.Explorer;

import javax.swing.SwingUtilities;

/**
 * The TripwireButtonVisibility can be used to switch on the MATLAB Drive Tripwire button.
 */
public final class TripwireButtonVisibility {

    /**
     * Makes the MATLAB Drive Tripwire button visible by setting the ToolbarButtonVisibility
     * with the id callback of "cdToMatlabDrive" (identifier for MATLAB Drive Tripwire button) to true.
     * This is done on the event dispatch thread (EDT) as it's responsible for invoking the
     * setButtonVisibility() call which modifies the instantaneous state of MATLAB Explorer viz.,
     * making a button visible (or invisible).
     */
    public static void makeButtonVisible() {
        // Queued on the event dispatch thread because Swing components must be changed there. The
        // method returns before the button is actually shown.
        SwingUtilities.invokeLater(
                new Runnable() {
                    @Override
                    public void run() {
                        Explorer.getInstance().getToolbar().setButtonVisibility("cdToMatlabDrive", true);
                    }
                }
        );
    }
}

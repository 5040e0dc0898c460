package com.mathworks.storage.matlabdrivedesktop;

import com.mathworks.mwswing.MJAbstractAction;

import java.awt.event.ActionEvent;

/**
 * Represent an action for opening your MATLAB Drive folder in the hosted web experience.
 */
class ViewMatlabDriveOnWebAction extends MJAbstractAction {
    /**
     * The action keeps no state besides this; each click delegates straight to it.
     */
    private final MatlabDriveAccess fMatlabDriveAccess;

    /**
     * Construct an instance of {@code ViewMatlabDriveOnWebAction} with a given
     * label and MatlabDriveAccess instance.
     *
     * @param label
     * @param matlabDriveAccess
     */
    ViewMatlabDriveOnWebAction(String label, MatlabDriveAccess matlabDriveAccess) {
        super(label);
        fMatlabDriveAccess = matlabDriveAccess;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The event itself is ignored; all work is done by MatlabDriveAccess.
        fMatlabDriveAccess.viewMatlabDriveOnTheWeb();
    }
}

package com.mathworks.storage.matlabdrivedesktop;

/**
 * Represent a dialog for MATLAB Drive Connector installation in progress.
 */
public class TripwireInstallingDialog extends AbstractTripwireDialog {

    @Override
    protected void initialize() {
        super.initialize();
        // The indicator image is added after the base setup, matching what the install dialog
        // shows once installing starts.
        addMATLABDriveIndicatorImage();
    }

    @Override
    protected String getMessageAreaText() {
        return LABELS.getString("tripwireInstallingTextV2");
    }

}

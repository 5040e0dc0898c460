package com.mathworks.storage.matlabdrivedesktop;

/**
 * Represent a dialog for MATLAB Drive Connector update running.
 */
public class TripwireUpdatingDialog extends AbstractTripwireDialog {

    @Override
    protected void initialize() {
        super.initialize();
        // The indicator image is added after the base setup, as in the installing dialog.
        addMATLABDriveIndicatorImage();
    }

    @Override
    protected String getMessageAreaText() {
        return LABELS.getString("tripwireUpdatingText");
    }

}

package com.mathworks.storage.matlabdrivedesktop;

/**
 * Represent a dialog for MATLAB Drive Connector running but not configured.
 */
public class TripwireNotConfiguredDialog extends AbstractTripwireDialog {

    /**
     * Adds no buttons or image of its own; only the message text differs.
     */
    @Override
    protected String getMessageAreaText() {
        return LABELS.getString("tripwireNotConfiguredTextV2");
    }
}

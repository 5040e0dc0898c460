/*
 * A tripwire dialog whose message text comes from the tripwireOfflineText label.
 */
package com.mathworks.storage.matlabdrivedesktop;

public class OfflineDialog extends AbstractTripwireDialog {

    @Override
    protected String getMessageAreaText() {
        return LABELS.getString("tripwireOfflineText");
    }
}

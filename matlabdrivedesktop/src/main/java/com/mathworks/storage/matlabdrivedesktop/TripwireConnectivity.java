package com.mathworks.storage.matlabdrivedesktop;

/**
 * TripwireConnectivity provides interface for determining whether to display Offline
 * state in the Tripwire dialog.
 */
public interface TripwireConnectivity {

    /**
     * Returns whether offline message has to be displayed in the Tripwire dialog.
     *
     * @return a boolean status
     */
    public boolean isOffline();

}

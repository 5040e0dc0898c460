/*
 * The single callback through which a tripwire dialog runs its action's work.
 */
package com.mathworks.storage.matlabdrivedesktop;

public interface TripwireAccessCall {
    void tripwireAccessCall();
}

/*
 * Supplies the tripwire action to run, as chosen by the implementation.
 */
package com.mathworks.storage.matlabdrivedesktop;

public interface TripwireActionCalculator {
    TripwireAction getAction();
}

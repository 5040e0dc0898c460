/*
 * run starts an action, reRun answers repeat requests, and listeners hear when it finishes.
 */
package com.mathworks.storage.matlabdrivedesktop;

public interface TripwireAction {

    void addActionFinishListener(ActionFinishListener listener);
    
    void run();

    void reRun();

}

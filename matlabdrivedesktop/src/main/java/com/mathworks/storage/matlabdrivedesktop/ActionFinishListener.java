package com.mathworks.storage.matlabdrivedesktop;

/**
 * Implement this interface to get notified of when an action is finished.
 */
public interface ActionFinishListener {

    /**
     * called when an action is finished.
     */
    public void onFinish();
}

package com.mathworks.storage.matlabdrivedesktop;

/**
 * Anyone managing a GUI dialog should implement this so they can be notified when the gui is closed.
 */
public interface GUICloseListener {

    /**
     * called when gui is closed.
     */
    public void onClose();
}

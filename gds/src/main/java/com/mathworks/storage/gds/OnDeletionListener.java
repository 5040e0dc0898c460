package com.mathworks.storage.gds;

/** A callback to be informed when state is deleted. */
public interface OnDeletionListener {

    /** Called when the state at the given location is deleted. */
    public void onDeletion(Location location);
}

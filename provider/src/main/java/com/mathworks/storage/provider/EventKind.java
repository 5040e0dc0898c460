package com.mathworks.storage.provider;

/**
 * Types of events that are published to the root event publishing system.
 */
public enum EventKind
{
    /**
     * Sent to native code by name(); renaming a constant changes the published value.
     */
    ChildAdded,
    ChildModified,
    ChildRemoved,
    SelfModified,
    SelfRemoved
}

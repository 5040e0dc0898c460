package com.mathworks.storage.provider;

/**
 * Publishes events through a native event publishing system. This class is meant to be used with
 * {@link Provider#publishEventsFor} to route filesystem change events for a particular provider
 * instance to the root event publishing system.
 */
public class NativePublisher implements EventPublisher
{
    /**
     * Pointer to the native event publisher.
     */
    private final long fNativePointer;

    public NativePublisher(long nativePointer)
    {
        fNativePointer = nativePointer;
    }

    @Override
    public void publish(EventKind event, StorageURI location, StorageURI thisLocation, EventEntryType entryType)
    {
        // Enums are sent by name() and locations by toString(), so renaming a constant changes
        // what native code receives. A null argument throws NullPointerException here.
        nativePublish(fNativePointer, event.name(), location.toString(), thisLocation.toString(), entryType.name());
    }

    private static native void nativePublish(long nativePointer, String eventName, String location,
                                             String thisLocation, String entryTypeName);
}

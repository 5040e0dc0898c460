package com.mathworks.storage.provider;

/**
 * Publishes filesystem change events for a provider. Used with {@link Provider#publishEventsFor}.
 */
public interface EventPublisher
{
    /**
     * NativePublisher calls toString and name() on the arguments, so none may be null.
     */
    public void publish(EventKind event, StorageURI location, StorageURI thisLocation, EventEntryType entryType);
}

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

    /**
     * originId names the client that made the change; a publisher that has no use for it drops it.
     */
    default void publish(EventKind event, StorageURI location, StorageURI thisLocation, EventEntryType entryType,
                         String originId)
    {
        publish(event, location, thisLocation, entryType);
    }
}

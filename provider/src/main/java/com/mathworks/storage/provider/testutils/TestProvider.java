/*
 * Records a location and a publisher, then blocks the calling thread for five seconds before
 * publishing five fixed events on it: three child events (ChildAdded, ChildModified, ChildRemoved)
 * about entries under the location, then SelfModified and SelfRemoved about a "self.txt" entry.
 */
package com.mathworks.storage.provider.testutils;

import com.mathworks.storage.provider.AbstractProvider;
import com.mathworks.storage.provider.EventEntryType;
import com.mathworks.storage.provider.EventKind;
import com.mathworks.storage.provider.EventPublisher;
import com.mathworks.storage.provider.ProviderException;
import com.mathworks.storage.provider.StorageURI;

/**
 * Represents a test provider for testing AbstractProvider.
 */
public class TestProvider extends AbstractProvider {
    /**
     * Set only by publishEventsFor, which must assign both fields before
     * triggerMultipleChangeEvents reads them.
     */
    private EventPublisher fPublisher;
    private StorageURI fLocation;

    @Override
    public void publishEventsFor(final StorageURI location, final EventPublisher publisher) throws ProviderException {
        fLocation = location;
        fPublisher = publisher;
        try {
            // publishEventsFor returns only after this delay and all five publish calls.
            Thread.sleep(5000);
            triggerMultipleChangeEvents();
        } catch (Exception e) {}
    }

    @Override
    public void stopPublishingEventsFor(final StorageURI location) throws ProviderException {
        System.out.println("In TestProvider.java: stopPublishingEventsFor " + location.toString());
    }

    /**
     * Triggers multiple events from the publisher
     */
    private void triggerMultipleChangeEvents() {
        // Child names are resolved against the location; a location path of "/a" gives
        // "/a/test.m".
        final StorageURI file1 = new StorageURI(fLocation, "test.m");
        final StorageURI folder1 = new StorageURI(fLocation, "folder");

        // Triggers one event of each kind
        fPublisher.publish(EventKind.ChildAdded, fLocation, file1, EventEntryType.File);
        fPublisher.publish(EventKind.ChildModified, fLocation, file1, EventEntryType.File);
        fPublisher.publish(EventKind.ChildRemoved, fLocation, folder1, EventEntryType.Folder);

        final StorageURI self1 = new StorageURI(fLocation, "self.txt");
        // For self events, the folder argument and the changed resource are the same URI.
        fPublisher.publish(EventKind.SelfModified, self1, self1, EventEntryType.File);
        fPublisher.publish(EventKind.SelfRemoved, self1, self1, EventEntryType.File);
    }
}

/*
 * Runs TestProvider.publishEventsFor against a folder URI and checks the five events it sends, in
 * order: child added, child modified, child removed for a folder, self modified and self removed.
 * The TestEventPublisher is made for five events, and the test waits on it before reading each
 * event by index.
 */
package com.mathworks.storage.provider.testutils;

import static org.junit.Assert.assertEquals;

import com.mathworks.storage.provider.EventEntryType;
import com.mathworks.storage.provider.EventKind;
import com.mathworks.storage.provider.StorageURI;
import org.junit.Test;

public class TestProviderTest {
    @Test
    public void publishEventsForDeliversItsFiveEventsToTheTestPublisher() throws Exception {
        final StorageURI root = new StorageURI("test:///folder");
        final TestEventPublisher publisher = new TestEventPublisher(5);

        new TestProvider().publishEventsFor(root, publisher);
        // Called before any read, so the indexed lookups below see every event the publisher was
        // sized for.
        publisher.waitOnAllEvents();

        assertEquals(EventKind.ChildAdded, publisher.getKind(0));
        assertEquals(root, publisher.getEventURI(0));
        // For a child event the event URI is the watched folder and the change URI names the child
        // beneath it.
        assertEquals(new StorageURI("test:///folder/test.m"), publisher.getChangeURI(0));
        assertEquals(EventKind.ChildModified, publisher.getKind(1));
        assertEquals(EventKind.ChildRemoved, publisher.getKind(2));
        assertEquals(EventEntryType.Folder, publisher.getEntryType(2));
        assertEquals(new StorageURI("test:///folder/folder"), publisher.getChangeURI(2));
        assertEquals(EventKind.SelfModified, publisher.getKind(3));
        assertEquals(EventKind.SelfRemoved, publisher.getKind(4));
        // For a self event the event and change URIs are the same, here a file named self.txt
        // rather than the folder passed in.
        assertEquals(publisher.getEventURI(4), publisher.getChangeURI(4));
        assertEquals("self.txt", publisher.getChangeURI(4).getName());
    }
}

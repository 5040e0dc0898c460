package com.mathworks.storage.gds;

import com.mathworks.storage.provider.EventEntryType;
import com.mathworks.storage.provider.EventKind;
import com.mathworks.storage.provider.StorageURI;
import com.mathworks.storage.provider.testutils.TestEventPublisher;
import com.mathworks.webservices.gds.model.Resource;
import com.mathworks.webservices.gds.model.fileaccess.FileCreateRequest;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/** Job 6: a change made by another client reaches the provider's listing and its event publisher. */
public class GDSChangeNotificationTest {
    private static final String LOGIN_TOKEN_PROPERTY = "com.mathworks.storage.gds.LoginToken";

    @BeforeClass
    public static void configurePubSub() {
        // read once when GDSProvider loads; pub/sub is used only while the login token property is set
        System.setProperty("com.mathworks.storage.gds.UsePubSub", "true");
        System.setProperty("com.mathworks.storage.gds.PubSubEndPoint", "ws://localhost/pubsub");
        System.setProperty("com.mathworks.storage.gds.PubSubUserID", "alice");
        System.setProperty("com.mathworks.storage.gds.AuthNZURL", "http://localhost/authnz");
    }

    private static void createElsewhere(StoreFixture fixture, String path) {
        fixture.otherClient("alice").getFileAccess().createFile(new FileCreateRequest()
                .withResource(new Resource().withBucket("").withPath(path)).withContent(new byte[3]));
    }

    private static void awaitListing(GDSProvider provider, int entries) throws Exception {
        final long end = System.currentTimeMillis() + 10000;
        while (provider.listFolder(new StorageURI("gds:///")).length != entries) {
            assertTrue("listing never showed the change", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    @Test
    public void pollingSeesChangesMadeElsewhere() throws Exception {
        System.clearProperty(LOGIN_TOKEN_PROPERTY);
        final StoreFixture fixture = new StoreFixture();
        final GDSProvider provider = new GDSProvider(fixture.tokenFactory("alice"), 100);
        final TestEventPublisher publisher = new TestEventPublisher(1);
        provider.publishEventsFor(new StorageURI("gds:///"), publisher);
        assertEquals(0, provider.listFolder(new StorageURI("gds:///")).length);

        createElsewhere(fixture, "/polled.txt");
        awaitListing(provider, 1);
        publisher.waitOnAllEvents();
        assertEquals(EventKind.ChildModified, publisher.getKind(0));
        assertEquals(new StorageURI("gds:/"), publisher.getEventURI(0));

        createElsewhere(fixture, "/again.txt");
        awaitListing(provider, 2);
        provider.dispose();
    }

    @Test
    public void pubSubDeliversChangesMadeElsewhere() throws Exception {
        System.setProperty(LOGIN_TOKEN_PROPERTY, "alice");
        try {
            final StoreFixture fixture = new StoreFixture();
            final GDSProvider provider = new GDSProvider(fixture.tokenFactory("alice"));
            final TestEventPublisher publisher = new TestEventPublisher(2);
            provider.publishEventsFor(new StorageURI("gds:///"), publisher);
            assertEquals(0, provider.listFolder(new StorageURI("gds:///")).length);

            createElsewhere(fixture, "/pushed.txt");
            awaitListing(provider, 1);
            publisher.waitOnAllEvents();
            assertEquals(EventKind.ChildAdded, publisher.getKind(0));
            assertEquals(EventEntryType.File, publisher.getEntryType(0));
            assertEquals(new StorageURI("gds://alice/pushed.txt"), publisher.getChangeURI(0));
            assertEquals(new StorageURI("gds:/pushed.txt"), publisher.getChangeURI(1));
            provider.dispose();
        } finally {
            System.clearProperty(LOGIN_TOKEN_PROPERTY);
        }
    }
}

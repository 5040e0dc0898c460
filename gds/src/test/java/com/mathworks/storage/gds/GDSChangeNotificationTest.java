/*
 * Checks that a GDSProvider notices changes made by a second client, one logged in with another
 * origin id through StoreFixture.otherClient. It covers two modes: polling when the login token
 * property is absent, and pub/sub when it is set. Each test subscribes a TestEventPublisher at the
 * root, makes a change elsewhere, waits until listFolder shows it, then inspects the recorded
 * events. The polling test also checks that cached content is fetched again after the file, or its
 * whole folder, is replaced elsewhere. Each test sets or clears the global token property itself,
 * since that property picks the mode.
 */
package com.mathworks.storage.gds;

import com.mathworks.storage.provider.EventEntryType;
import com.mathworks.storage.provider.EventKind;
import com.mathworks.storage.provider.StorageURI;
import com.mathworks.storage.provider.testutils.TestEventPublisher;
import com.mathworks.webservices.gds.FileAccess;
import com.mathworks.webservices.gds.model.Resource;
import com.mathworks.webservices.gds.model.fileaccess.FileCreateRequest;
import com.mathworks.webservices.gds.model.fileaccess.FileUpdateRequest;
import com.mathworks.webservices.gds.model.fileaccess.FolderCreateRequest;
import com.mathworks.webservices.gds.model.fileaccess.FolderDeleteRequest;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/** A change made by another client reaches the provider's listing and its event publisher. */
public class GDSChangeNotificationTest {
    /**
     * Whether this system property is set decides between polling and pub/sub, so each test fixes
     * it before building its provider.
     */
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
        // The file is made through the other client, so the provider under test did not make this
        // change itself.
        fixture.otherClient("alice").getFileAccess().createFile(new FileCreateRequest()
                .withResource(resource(path)).withContent(new byte[3]));
    }

    private static Resource resource(String path) {
        // Builds a resource with an empty bucket name and the given path.
        return new Resource().withBucket("").withPath(path);
    }

    /**
     * Re-reads the whole file through a fresh read-only channel every 50 ms until it equals
     * content, failing after 10000 ms. new String without a charset uses the platform default,
     * which is enough for ASCII such as "new".
     */
    private static void awaitContent(GDSProvider provider, StorageURI file, String content) throws Exception {
        final long end = System.currentTimeMillis() + 10000;
        while (!content.equals(new String(StoreFixture.read(provider.getReadOnlyChannel(file))))) {
            assertTrue("cached content never dropped", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    /**
     * Polls the number of entries in the root listing every 50 ms, for at most 10000 ms.
     */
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
        // The publisher is built with 1 here and 2 in the pub/sub test, the number of events each
        // test then inspects.
        final TestEventPublisher publisher = new TestEventPublisher(1);
        provider.publishEventsFor(new StorageURI("gds:///"), publisher);
        assertEquals(0, provider.listFolder(new StorageURI("gds:///")).length);

        createElsewhere(fixture, "/polled.txt");
        awaitListing(provider, 1);
        publisher.waitOnAllEvents();
        // Polling reports only that the root's children changed, as ChildModified on gds:/,
        // without naming the new file.
        assertEquals(EventKind.ChildModified, publisher.getKind(0));
        assertEquals(new StorageURI("gds:/"), publisher.getEventURI(0));

        createElsewhere(fixture, "/again.txt");
        awaitListing(provider, 2);

        // content cached here and changed elsewhere to the same size is read anew, also when its
        // folder was replaced
        final StorageURI polled = new StorageURI("gds:///polled.txt");
        // Reading first puts this content in the provider's cache.
        assertArrayEquals(new byte[3], StoreFixture.read(provider.getReadOnlyChannel(polled)));
        final FileAccess elsewhere = fixture.otherClient("alice").getFileAccess();
        // "new" is 3 bytes, like the original 3 zero bytes, so the size stays the same and the
        // provider must actually re-read to see the change.
        elsewhere.updateFile(new FileUpdateRequest().withResource(resource("/polled.txt")).withContent("new".getBytes()));
        awaitContent(provider, polled, "new");

        provider.createFolder(new StorageURI("gds:///d"));
        final StorageURI inFolder = new StorageURI("gds:///d/f");
        // Writing and reading through this provider caches d/f's content before the folder is
        // replaced elsewhere.
        StoreFixture.write(provider.getChannel(inFolder, true, false, false), new byte[3]);
        assertArrayEquals(new byte[3], StoreFixture.read(provider.getReadOnlyChannel(inFolder)));
        // The folder is deleted recursively and then recreated with a file of the same name and
        // the same 3-byte size.
        elsewhere.deleteFolder(new FolderDeleteRequest().withResource(resource("/d")).withForceRecursive(true));
        elsewhere.createFolder(new FolderCreateRequest().withResource(resource("/d")));
        elsewhere.createFile(new FileCreateRequest().withResource(resource("/d/f")).withContent("new".getBytes()));
        awaitContent(provider, inFolder, "new");
        provider.dispose();
    }

    @Test
    public void pubSubDeliversChangesMadeElsewhere() throws Exception {
        // Set before the provider is built, because its presence selects pub/sub. The finally
        // block clears it so the polling test is unaffected whatever order the tests run in.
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
            // Pub/sub names the change. The first event is ChildAdded for a File, with a change
            // URI that carries the user authority alice; the second event gives the same file as
            // gds:/pushed.txt, without an authority.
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

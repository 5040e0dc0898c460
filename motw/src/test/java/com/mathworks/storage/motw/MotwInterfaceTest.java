/*
 * Runs a MotwFileSystemAdapter on a daemon thread with two mounts, the gds drive and the
 * motw-shared realm nested inside it, and controls each mount through the MotwInterface that
 * MotwInterfaceRegistry returns for its folder. Login is deferred with ImmediateLogin set to
 * false, so each mount signs in under the session id given to its interface. The test checks
 * listings for alice and bob, folder created and removed events from the drive, and that reset
 * makes the drive sign in again. The finally block removes all mounts before stopping the adapter.
 */
package com.mathworks.storage.motw;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.net.URI;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Per-mount control through MotwInterfaceRegistry: folder listeners, setSessionID and reset. */
public class MotwInterfaceTest {
    @Rule
    public TemporaryFolder fTemp = new TemporaryFolder();

    @BeforeClass
    public static void lazyLoginOnStore() throws Exception {
        final Path store = SharedStore.create();
        // read when the providers' classes are first loaded
        System.setProperty("com.mathworks.storage.gds.Endpoint", store.toUri().toString());
        System.setProperty("com.mathworks.storage.gds.ImmediateLogin", "false");
    }

    @Test
    public void listenersGetLocalFoldersAndEachMountSignsInUnderTheSessionIdGiven() throws Exception {
        final File drive = fTemp.newFolder("drive");
        final File shared = new File(drive, "Shared");
        final MotwFileSystemAdapter adapter = new MotwFileSystemAdapter();
        final Thread running = new Thread(adapter::start);
        // As a daemon thread, the adapter's thread cannot keep the test JVM from exiting.
        running.setDaemon(true);
        running.start();
        try {
            adapter.addMount(URI.create("gds:///"), drive);
            final MotwInterface driveRealm = MotwInterfaceRegistry.getMotwInterface(drive);
            driveRealm.setSessionID("alice");
            // The Shared folder is made inside the mounted drive before the shared realm is
            // mounted onto it.
            assertTrue(shared.mkdir());
            adapter.addMount(URI.create("motw-shared:///"), shared);
            final MotwInterface sharedRealm = MotwInterfaceRegistry.getMotwInterface(shared);
            // touched before it has a session id, the shared mount signs in at its next operation
            assertNull(shared.list());
            sharedRealm.setSessionID("alice");
            // Once signed in as alice, the shared realm lists bob, the one user who shares with
            // her.
            assertEquals(Arrays.asList("bob"), Arrays.asList(shared.list()));

            final BlockingQueue<String> events = new LinkedBlockingQueue<>();
            driveRealm.addMotwFolderListener(new MotwFolderListener() {
                @Override
                public void folderCreated(File f) {
                    events.add("created " + f);
                }

                @Override
                public void folderRemoved(File f) {
                    events.add("removed " + f);
                }
            });
            final File made = new File(drive, "docs/made");
            assertTrue(made.mkdir());
            // poll returns null after 10 seconds with no event, which fails the comparison instead
            // of hanging.
            assertEquals("created " + made, events.poll(10, TimeUnit.SECONDS));
            assertTrue(made.delete());
            assertEquals("removed " + made, events.poll(10, TimeUnit.SECONDS));

            // reset signs out; the next operation signs in again, under the new session id
            driveRealm.setSessionID("bob");
            driveRealm.reset();
            // Signed in again as bob, the drive's root now lists bob's proj instead of alice's
            // docs.
            assertEquals(Arrays.asList("proj"), Arrays.asList(drive.list()));
        } finally {
            adapter.removeAllMounts();
            adapter.stop();
        }
    }
}

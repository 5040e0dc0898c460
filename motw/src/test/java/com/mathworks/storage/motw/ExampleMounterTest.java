/*
 * Runs ExampleMounter as a separate Java process against a store from SharedStore and checks both
 * the mount it makes and its argument checks. The mounter helper launches it with this JVM's
 * library path and class path, signs in as alice through system properties, sends stderr to a log
 * file and discards stdout. The tests then observe the result through the file system,
 * /proc/self/mounts and lines in the log. Because the process works asynchronously, waitFor polls
 * each expected state.
 */
package com.mathworks.storage.motw;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** ExampleMounter run as its users run it, a process with the native library on java.library.path. */
public class ExampleMounterTest {
    @Rule
    public TemporaryFolder fTemp = new TemporaryFolder();

    @Test
    public void mountsTheDriveAndItsSharedTreeAndActsOnControlFolders() throws Exception {
        final Path store = SharedStore.create();
        final File drive = fTemp.newFolder("drive");
        final File log = fTemp.newFile("stderr");
        final Process mounter = mounter(log, store, "gds:///", drive.getPath());
        try {
            final File shared = new File(drive, "Shared");
            // The Shared tree appearing as a mount under the drive is the sign that the mounter is
            // ready.
            waitFor(() -> SharedStore.isMounted(shared));
            // made before anything touched Shared: both realms' caches are cleared and the folder goes again
            final File clearCache = new File(drive, "clear-cache");
            assertTrue(clearCache.mkdir());
            waitFor(() -> read(log).contains("INFO: MotwFolderListener.folderRemoved: " + clearCache));

            // Alice's drive shows her own docs plus the Shared mount, and Shared lists only bob,
            // because his /proj share is the only one granted to her.
            assertEquals(Arrays.asList("Shared", "docs"), sorted(drive.list()));
            assertEquals(Arrays.asList("bob"), sorted(shared.list()));
            assertEquals(Arrays.asList("proj"), sorted(new File(shared, "bob").list()));
            // Reading through the shared mount returns the bytes SharedStore wrote into bob's
            // folder.
            assertEquals(SharedStore.NOTES, read(new File(shared, "bob/proj/notes.txt")));

            final File made = new File(drive, "made");
            assertTrue(made.mkdir());
            waitFor(() -> read(log).contains("INFO: MotwFolderListener.folderCreated: " + made));
            // A folder made at the drive's top level lands in alice's folder in the store.
            assertTrue(Files.isDirectory(store.resolve("alice/made")));
        } finally {
            mounter.destroy();
            // Waiting for the process to exit lets its shutdown messages reach the log before the
            // log is checked below.
            mounter.waitFor();
        }
        assertTrue(read(log).contains("Removing mount points ... and stopping adapter ... .. done!"));
        assertFalse(SharedStore.isMounted(drive));
    }

    @Test
    public void argumentErrorsExitWithOneAndTheirMessage() throws Exception {
        final File log = fTemp.newFile("stderr");
        final Path store = fTemp.newFolder("store").toPath();
        // Given only a location and no mount point, the mounter exits with status 1 and prints its
        // usage line.
        assertEquals(1, mounter(log, store, "gds:///").waitFor());
        assertTrue(read(log).contains("Mounter LOCATION MOUNT-POINT"));

        final File notEmpty = fTemp.newFolder("notEmpty");
        assertTrue(new File(notEmpty, "file").createNewFile());
        // An existing but non-empty directory is refused as a mount point.
        assertEquals(1, mounter(log, store, "gds:///", notEmpty.getPath()).waitFor());
        assertTrue(read(log).contains("Mount point must specify an existing, empty directory."));
    }

    /** Signed in as alice by session id, on the store folder given. */
    private static Process mounter(File log, Path store, String... arguments) throws IOException {
        // Reusing java.home, the library path and the class path makes the child load the same
        // classes and native library as the test.
        final List<String> command = new ArrayList<>(Arrays.asList(
                System.getProperty("java.home") + "/bin/java",
                "-Djava.library.path=" + System.getProperty("java.library.path"),
                "-Dcom.mathworks.storage.gds.Endpoint=" + store.toUri(),
                "-Dcom.mathworks.storage.gds.SessionId=alice",
                "-cp", System.getProperty("java.class.path"), ExampleMounter.class.getName()));
        command.addAll(Arrays.asList(arguments));
        // redirectError to a File truncates it, so each launch that shares a log file leaves only
        // its own messages in it.
        return new ProcessBuilder(command).redirectError(log).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static List<String> sorted(String[] names) {
        final List<String> list = new ArrayList<>(Arrays.asList(names));
        // File.list gives no guaranteed order, so names are sorted into natural order before being
        // compared.
        list.sort(null);
        return list;
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        final long deadline = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            // The condition is checked before each 50 ms sleep, so the loop fails only once 20
            // seconds have passed with the condition still false.
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(50);
        }
    }
}

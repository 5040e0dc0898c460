/*
 * Starts Main in a separate JVM with this test's classpath and library path, points the endpoint
 * setting at a temporary store folder, and waits for Main's success file. Writes, folder creation,
 * moves, time changes and deletes made through the mount point must then show up under the user's
 * folder in the store. SIGTERM must unmount the drive, remove the success file and end the process
 * with status 143.
 */
package com.mathworks.storage.gdsmounter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs Main as its users do, as a process, on a store folder named by the endpoint setting.
 */
public class MainTest
{
    @Rule
    public TemporaryFolder fTemp = new TemporaryFolder();

    @Test
    public void mountsTheUsersDriveAndUnmountsOnSigterm() throws Exception
    {
        final Path store = fTemp.newFolder("store").toPath();
        final Path mount = fTemp.newFolder("mnt").toPath();
        final File success = new File(fTemp.getRoot(), "mounted");
        // Output and errors both go to a file, so the child never blocks on a full pipe.
        final Process main = new ProcessBuilder(
            new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-Djava.library.path=" + System.getProperty("java.library.path"),
            "-Dcom.mathworks.storage.gds.Endpoint=" + store.toUri(),
            "-cp", System.getProperty("surefire.test.class.path"),
            Main.class.getName(),
            "-sessionId", "alice", "-user", "alice", "-mountPoint", mount.toString(),
            "-successFile", success.getPath())
            .redirectErrorStream(true)
            .redirectOutput(new File(fTemp.getRoot(), "main.log"))
            .start();
        try
        {
            // Polls every 100 ms for at most 300 tries, about 30 seconds, and stops early once the
            // process has exited.
            for (int i = 0; i < 300 && !success.exists() && main.isAlive(); i++)
            {
                Thread.sleep(100);
            }
            assertTrue(success.exists());
            assertTrue(isMounted(mount));
            // The store keeps the user's drive in a folder named after the user, here alice.
            final Path drive = store.resolve("alice");
            final byte[] hello = "hello\n".getBytes(StandardCharsets.UTF_8);

            Files.write(mount.resolve("a.txt"), hello);
            assertArrayEquals(hello, Files.readAllBytes(mount.resolve("a.txt")));
            assertArrayEquals(hello, Files.readAllBytes(drive.resolve("a.txt")));

            Files.createDirectory(mount.resolve("d"));
            assertTrue(Files.isDirectory(mount.resolve("d")));
            assertTrue(Files.isDirectory(drive.resolve("d")));

            Files.move(mount.resolve("a.txt"), mount.resolve("d/b.txt"));
            assertFalse(Files.exists(mount.resolve("a.txt")));
            assertFalse(Files.exists(drive.resolve("a.txt")));
            assertArrayEquals(hello, Files.readAllBytes(mount.resolve("d/b.txt")));
            assertArrayEquals(hello, Files.readAllBytes(drive.resolve("d/b.txt")));

            // touch -d @1500000000 sets the time to that many seconds since the epoch, so
            // 1500000000000 ms must read back through the mount and in the store.
            assertEquals(0, new ProcessBuilder("touch", "-d", "@1500000000", mount.resolve("d/b.txt").toString())
                .start().waitFor());
            assertEquals(1500000000000L, Files.getLastModifiedTime(mount.resolve("d/b.txt")).toMillis());
            assertEquals(1500000000000L, Files.getLastModifiedTime(drive.resolve("d/b.txt")).toMillis());

            Files.delete(mount.resolve("d/b.txt"));
            Files.delete(mount.resolve("d"));
            assertFalse(Files.exists(mount.resolve("d")));
            assertFalse(Files.exists(drive.resolve("d")));
        }
        finally
        {
            // SIGTERM
            main.destroy();
            // Main gets 30 seconds to unmount and exit.
            assertTrue(main.waitFor(30, TimeUnit.SECONDS));
        }
        // 143 is 128 plus signal 15, the status a JVM exits with when SIGTERM ends it.
        assertEquals(143, main.exitValue());
        assertFalse(isMounted(mount));
        assertFalse(success.exists());
    }

    private static boolean isMounted(final Path mount) throws IOException
    {
        final String path = mount.toRealPath().toString();
        // Field 1 of each line is the mount point, compared with the real path because the
        // temporary folder's path may pass through symlinks.
        return Files.readAllLines(Path.of("/proc/self/mounts")).stream().anyMatch(l -> l.split(" ")[1].equals(path));
    }
}

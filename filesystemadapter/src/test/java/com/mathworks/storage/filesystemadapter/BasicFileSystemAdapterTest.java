/*
 * Exercises BasicFileSystemAdapter end to end. Each test mounts a FolderProvider over a temporary
 * folder at a real mount point, drives it with ordinary java.nio file calls, and checks the result
 * in the backing folder, in the kernel's mount table and in the adapter's log. The provider
 * factory ignores the URI, so every operation seen through the mount lands in the store folder.
 * Calls must come in order: addMount before any access, and removeMount or removeAllMounts before
 * dispose. start and stop must pair up with the running state. isMounted reads /proc/self/mounts,
 * so these tests need Linux.
 */
package com.mathworks.storage.filesystemadapter;

import static java.nio.file.attribute.PosixFilePermission.OWNER_WRITE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.FileStore;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.UserDefinedFileAttributeView;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Mounts a folder provider through BasicFileSystemAdapter and the native FUSE library.
 */
public class BasicFileSystemAdapterTest
{
    /**
     * Gives each test fresh store and mount folders; the log file also lives under its root.
     */
    @Rule
    public TemporaryFolder fTemp = new TemporaryFolder();

    @Test
    public void mountServesProviderLogsOperationsAndRemovesCleanly() throws Exception
    {
        final Path store = fTemp.newFolder("store").toPath();
        final File mountPoint = fTemp.newFolder("mnt");
        final File log = new File(fTemp.getRoot(), "fsa.log");
        final FolderProvider provider = new FolderProvider(store);
        // The factory returns this same provider for any URI, so the test keeps the reference and
        // can check fDisposed after unmounting.
        final BasicFileSystemAdapter adapter = new BasicFileSystemAdapter(uri -> provider);
        // Logging is turned on before addMount so that every operation through the mount is
        // recorded; the checks at the end match lines of the form " op path -> result".
        adapter.enableFSALogging("all", log.getPath());
        adapter.addMount(URI.create("test:///"), mountPoint);
        try
        {
            assertTrue(isMounted(mountPoint));
            // Bytes written through the mount point must appear unchanged in the store folder,
            // which shows the write went through the provider's channel.
            Files.write(mountPoint.toPath().resolve("a.txt"), "hello".getBytes(StandardCharsets.UTF_8));
            assertArrayEquals("hello".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(store.resolve("a.txt")));
            // createDirectories makes d and then d/e, so the provider receives two separate folder
            // creations.
            Files.createDirectories(mountPoint.toPath().resolve("d/e"));
            assertTrue(Files.isDirectory(store.resolve("d/e")));
            // FolderNotEmpty from the provider comes back as ENOTEMPTY
            assertThrows(DirectoryNotEmptyException.class, () -> Files.delete(mountPoint.toPath().resolve("d")));

            // From here on, writes and file creation through the mount fail and OWNER_WRITE is
            // dropped from the permissions, yet reads still return the earlier content.
            adapter.forceContentReadOnly(mountPoint);
            assertThrows(IOException.class, () -> Files.write(mountPoint.toPath().resolve("a.txt"), new byte[1]));
            assertThrows(IOException.class, () -> Files.createFile(mountPoint.toPath().resolve("b.txt")));
            assertFalse(Files.getPosixFilePermissions(mountPoint.toPath().resolve("a.txt")).contains(OWNER_WRITE));
            assertEquals("hello", new String(Files.readAllBytes(mountPoint.toPath().resolve("a.txt")), StandardCharsets.UTF_8));
        }
        finally
        {
            // Runs in finally so that a failed assertion does not leave the mount point mounted.
            adapter.removeMount(mountPoint);
        }
        assertFalse(isMounted(mountPoint));
        // Removing the mount disposed of the provider it used.
        assertTrue(provider.fDisposed);
        final List<String> lines = Files.readAllLines(log.toPath());
        // The create and mkdir calls logged result 0; the open tried after forceContentReadOnly
        // logged the value shown, and the trailing space makes it match as a whole value rather
        // than as the prefix of a longer number.
        assertTrue(lines.toString(), lines.stream().anyMatch(l -> l.contains(" create /a.txt -> 0")));
        assertTrue(lines.toString(), lines.stream().anyMatch(l -> l.contains(" mkdir /d/e -> 0")));
        assertTrue(lines.toString(), lines.stream().anyMatch(l -> l.contains(" open /a.txt -> -30 ")));
        // dispose comes last, once the mount is gone.
        adapter.dispose();
    }

    @Test
    public void startAndStopFollowTheRunningState() throws Exception
    {
        final Path store = fTemp.newFolder("store").toPath();
        final File mountPoint = fTemp.newFolder("mnt");
        final BasicFileSystemAdapter adapter = new BasicFileSystemAdapter(uri -> new FolderProvider(store));
        // stop before start throws, because the adapter is not running yet.
        assertThrows(IllegalStateException.class, adapter::stop);

        // start blocks while the adapter runs, so it gets its own thread; as a daemon thread it
        // cannot keep the JVM alive if it hangs.
        final Thread running = new Thread(adapter::start);
        running.setDaemon(true);
        running.start();
        // Polls until the thread's top frame is nativeStart, which means it is inside the blocking
        // call and the adapter counts as running. Right after running.start() the stack can still
        // be empty, and the length check handles that before [0] is read.
        while (running.getStackTrace().length == 0 || !running.getStackTrace()[0].getMethodName().equals("nativeStart"))
        {
            Thread.sleep(10);
        }
        // While the adapter runs, a second start and dispose are both refused with
        // IllegalStateException.
        assertThrows(IllegalStateException.class, adapter::start);
        assertThrows(IllegalStateException.class, adapter::dispose);

        // a mount added while running is served at once
        Files.write(store.resolve("x.txt"), new byte[3]);
        adapter.addMount(URI.create("test:///"), mountPoint);
        // The 3-byte file placed straight into the store shows up through the new mount with size
        // 3, with no restart.
        assertEquals(3, Files.size(mountPoint.toPath().resolve("x.txt")));
        adapter.removeAllMounts();
        assertFalse(isMounted(mountPoint));

        // stop makes the blocking start return; join waits at most 5000 ms, and isAlive being
        // false proves the thread really finished.
        adapter.stop();
        running.join(5000);
        assertFalse(running.isAlive());
        // Once stopped, stop throws again, and dispose works exactly once.
        assertThrows(IllegalStateException.class, adapter::stop);
        adapter.dispose();
        assertThrows(IllegalStateException.class, adapter::dispose);
    }

    @Test
    public void mountShowsProviderStorageInfoAndExtendedAttributes() throws Exception
    {
        final Path store = fTemp.newFolder("store").toPath();
        final File mountPoint = fTemp.newFolder("mnt");
        Files.createDirectory(store.resolve("d"));
        final BasicFileSystemAdapter adapter = new BasicFileSystemAdapter(uri -> new FolderProvider(store));
        adapter.addMount(URI.create("test:///"), mountPoint);
        try
        {
            // Sizes come from the provider's storage info. Total space is CAPACITY, 1073741824;
            // usable space is CAPACITY minus OCCUPIED, 1073741824 − 3145728 = 1070596096.
            final FileStore fileStore = Files.getFileStore(mountPoint.toPath());
            assertEquals(FolderProvider.CAPACITY, fileStore.getTotalSpace());
            assertEquals(FolderProvider.CAPACITY - FolderProvider.OCCUPIED, fileStore.getUsableSpace());

            final UserDefinedFileAttributeView view =
                Files.getFileAttributeView(mountPoint.toPath().resolve("d"), UserDefinedFileAttributeView.class);
            // The names come back in the order the provider added them; WATERMARK holds the
            // folder's path inside the mount.
            assertEquals(List.of("gds.sharing.shared", "WATERMARK"), view.list());
            // size gives the value's byte length, so the buffer fits it exactly and array()
            // decodes to "/d" with no trailing zero bytes.
            final ByteBuffer value = ByteBuffer.allocate(view.size("WATERMARK"));
            view.read("WATERMARK", value);
            assertEquals("/d", new String(value.array(), StandardCharsets.UTF_8));
            // A name the provider does not supply fails with a FileSystemException.
            assertThrows(FileSystemException.class, () -> view.size("unknown"));
        }
        finally
        {
            adapter.removeMount(mountPoint);
            adapter.dispose();
        }
    }

    /**
     * Compares against the second space-separated field of each /proc/self/mounts line, which is
     * the mount point. The canonical path resolves symlinks in the temp path so the two strings
     * can match.
     */
    private static boolean isMounted(final File mountPoint) throws IOException
    {
        final String path = mountPoint.getCanonicalPath();
        return Files.readAllLines(Path.of("/proc/self/mounts")).stream().anyMatch(l -> l.split(" ")[1].equals(path));
    }
}

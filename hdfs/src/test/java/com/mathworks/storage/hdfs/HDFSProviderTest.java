/*
 * Tests HDFSProvider against a one-data-node HDFS mini cluster that is started once for the class
 * and shut down after the last test. Each test builds storage URIs from the cluster's URI and
 * writes files through the provider's channels. It then checks existence, attributes, listings,
 * reads, moves and removals through the same provider. Expected failures go through
 * assertNotFound, which accepts only a ProviderException carrying ResourceNotFound. The cluster
 * and provider are shared, but each test uses its own paths, so no test reads another's files.
 */
package com.mathworks.storage.hdfs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.mathworks.storage.provider.FolderListEntry;
import com.mathworks.storage.provider.ProviderChannel;
import com.mathworks.storage.provider.ProviderErrorCode;
import com.mathworks.storage.provider.ProviderException;
import com.mathworks.storage.provider.StorageURI;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * HDFSProvider on a real HDFS (Hadoop's in-process mini cluster on loopback).
 */
public class HDFSProviderTest {

    /**
     * 36 ASCII bytes, the digits 0-9 and then a-z, so offset 10 holds 'a' and offsets 2 to 4 hold
     * "234"; the read and replace tests below rely on these offsets.
     */
    private static final byte[] CONTENT = "0123456789abcdefghijklmnopqrstuvwxyz".getBytes(StandardCharsets.US_ASCII);

    /**
     * Shared by every test and set in startCluster; it stays null if startup fails before the
     * build, which stopCluster checks.
     */
    private static MiniDFSCluster cluster;
    private static HDFSProvider provider;

    @BeforeClass
    public static void startCluster() throws Exception {
        final Configuration conf = new Configuration();
        // A fresh temporary base directory gives the cluster storage that no earlier run has
        // written to.
        conf.set(MiniDFSCluster.HDFS_MINIDFS_BASEDIR, Files.createTempDirectory("minidfs").toString());
        // format(true) starts from an empty namespace, so paths such as /folder cannot already
        // exist.
        cluster = new MiniDFSCluster.Builder(conf).numDataNodes(1).format(true).build();
        // Blocks until the name node and data node are up, so the first provider call does not
        // race cluster startup.
        cluster.waitActive();
        // one data node: the provider's files keep one replica, so that an append finds its pipeline
        ConfigurationSingleton.get().set("dfs.replication", "1");
        provider = new HDFSProvider();
    }

    @AfterClass
    public static void stopCluster() {
        if (cluster != null) {
            // The true argument also deletes the cluster's storage directory.
            cluster.shutdown(true);
        }
    }

    /**
     * Appends an absolute path to the cluster URI, so the path must begin with "/".
     */
    private static StorageURI uri(final String path) throws Exception {
        return new StorageURI(cluster.getURI() + path);
    }

    /**
     * Opens the channel with only the first flag set, as the tests do to create a file. It asserts
     * the whole array goes out in one write, closes the channel, and returns the same array.
     */
    private static byte[] write(final StorageURI file, final byte[] bytes) throws Exception {
        final ProviderChannel out = provider.getChannel(file, true, false, false);
        assertEquals(bytes.length, out.write(ByteBuffer.wrap(bytes)));
        out.close();
        return bytes;
    }

    @Test
    public void operationsEndToEnd() throws Exception {
        final StorageURI folder = uri("/folder");
        final StorageURI file = uri("/folder/data.txt");
        final StorageURI moved = uri("/folder/moved.txt");

        provider.createFolder(folder);
        assertTrue(provider.folderExists(folder));
        // A folder is not reported as a file.
        assertFalse(provider.fileExists(folder));
        write(file, CONTENT);
        assertTrue(provider.fileExists(file));
        assertEquals(CONTENT.length, provider.getFileAttributes(file).getSize());
        assertTrue(provider.getFolderAttributes(folder).isWritable());

        final FolderListEntry[] entries = provider.listFolder(folder);
        // The folder is freshly created, so it holds only the file just written, and the entry
        // name is the leaf name rather than the full path.
        assertEquals(1, entries.length);
        assertEquals("data.txt", entries[0].getName());
        assertFalse(entries[0].isFolder());

        // several reads, each limited to a few bytes, fill one buffer in order
        final ProviderChannel in = provider.getReadOnlyChannel(file);
        assertEquals(CONTENT.length, in.size());
        final ByteBuffer buffer = ByteBuffer.allocate(CONTENT.length);
        while (buffer.position() < buffer.capacity()) {
            // Caps each read at 5 bytes past the position. For 36 bytes the limits run 5, 10, ...
            // 35, 36, so at least eight reads are needed. Each read must return more than zero, or
            // the loop would never end.
            buffer.limit(Math.min(buffer.position() + 5, buffer.capacity()));
            assertTrue(in.read(buffer) > 0);
        }
        assertEquals(CONTENT.length, in.position());
        // At end of file, read returns -1 rather than 0.
        assertEquals(-1, in.read(ByteBuffer.allocate(4)));
        assertArrayEquals(CONTENT, buffer.array());

        // seek back; a direct buffer is filled from its position
        in.position(10);
        final ByteBuffer direct = ByteBuffer.allocateDirect(8);
        // With position 3 and capacity 8, five bytes remain. The read returns 5, stores them at
        // indices 3 to 7 and moves the position from 3 to 8.
        direct.position(3);
        assertEquals(5, in.read(direct));
        assertEquals(8, direct.position());
        // Rewinds to 3 to read back exactly the bytes the channel stored.
        direct.position(3);
        final byte[] got = new byte[5];
        direct.get(got);
        assertEquals("abcde", new String(got, StandardCharsets.US_ASCII));
        in.close();

        provider.moveFile(file, moved);
        assertFalse(provider.fileExists(file));
        assertTrue(provider.fileExists(moved));
        provider.removeFile(moved);
        assertFalse(provider.fileExists(moved));
        // The folder is empty by now because the moved file was removed first.
        provider.removeFolder(folder);
        assertFalse(provider.folderExists(folder));
    }

    @Test
    public void writeReplacesContentAndWritesOnlyTheRemainingBytes() throws Exception {
        final StorageURI file = uri("/replace.txt");
        write(file, CONTENT);
        // The wrapped buffer has position 2 and limit 5, so only '2', '3' and '4' remain. The
        // write must send those three bytes, not the whole backing array.
        final ByteBuffer part = ByteBuffer.wrap(CONTENT, 2, 3);
        final ProviderChannel out = provider.getChannel(file, false, true, false);
        assertEquals(3, out.write(part));
        // The write consumes the buffer up to its limit.
        assertFalse(part.hasRemaining());
        out.close();
        final ProviderChannel in = provider.getReadOnlyChannel(file);
        final ByteBuffer buffer = ByteBuffer.allocate(8);
        // The buffer is larger than the file, so a count of 3 shows the old content is gone.
        assertEquals(3, in.read(buffer));
        in.close();
        assertEquals("234", new String(buffer.array(), 0, 3, StandardCharsets.US_ASCII));
    }

    @Test
    public void existingFileKeepsItsContentUnlessTruncated() throws Exception {
        final StorageURI file = uri("/append.txt");
        write(file, CONTENT);
        // With only the third flag set, the write lands after the existing bytes, and the size
        // becomes 36 + 3 = 39.
        final ProviderChannel out = provider.getChannel(file, false, false, true);
        assertEquals(3, out.write(ByteBuffer.wrap("XYZ".getBytes(StandardCharsets.US_ASCII))));
        out.close();
        // Opening an existing file with all three flags false reports ResourceNotFound.
        assertNotFound(() -> provider.getChannel(file, false, false, false));
        assertEquals(CONTENT.length + 3, provider.getFileAttributes(file).getSize());
    }

    @Test
    public void moveReplacesAnExistingFileOnlyWithOverwrite() throws Exception {
        final StorageURI source = uri("/source.txt");
        final StorageURI target = uri("/target.txt");
        write(source, CONTENT);
        write(target, new byte[] {1});
        // The target exists and overwrite is false, so the move fails with ResourceNotFound and
        // leaves the source in place.
        assertNotFound(() -> provider.moveFile(source, target, false));
        assertTrue(provider.fileExists(source));
        provider.moveFile(source, target, true);
        assertFalse(provider.fileExists(source));
        // The target now has the source's 36 bytes, not its former single byte.
        assertEquals(CONTENT.length, provider.getFileAttributes(target).getSize());
        // The source is gone after the move, so moving it again also reports ResourceNotFound.
        assertNotFound(() -> provider.moveFile(source, uri("/elsewhere.txt"), false));
    }

    @Test
    public void missingOrWrongKindIsResourceNotFound() throws Exception {
        // The folder exists so that the missing-file cases below have a real parent.
        provider.createFolder(uri("/kind"));
        assertNotFound(() -> provider.getChannel(uri("/kind/missing.txt"), false, false, false));
        assertNotFound(() -> provider.getReadOnlyChannel(uri("/kind/missing.txt")));
        // A folder given where a file is expected counts as not found.
        assertNotFound(() -> provider.getFileAttributes(uri("/kind")));
        assertNotFound(() -> provider.listFolder(uri("/nowhere")));
    }

    /**
     * Unlike Runnable, this lets lambdas throw checked exceptions.
     */
    private interface Call {
        void run() throws Exception;
    }

    /**
     * Fails if the call returns normally. The AssertionError from fail is not a ProviderException,
     * so it is not caught here, and any other exception type propagates to the test.
     */
    private static void assertNotFound(final Call call) throws Exception {
        try {
            call.run();
            fail("expected a ProviderException");
        } catch (final ProviderException e) {
            assertEquals(ProviderErrorCode.ResourceNotFound, e.getErrorCode());
        }
    }
}

/*
 * Tests HFTPProvider reading, over the name node's HTTP port, a file that HDFSProvider wrote into
 * a one-data-node mini cluster. Setup writes that file through an hdfs URI. Tests then reach it
 * through hftp URIs built from localhost and the HTTP port. The tests cover listing, whole and
 * positioned reads into heap and direct buffers, and the refusal to open a file for writing.
 */
package com.mathworks.storage.hdfs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.mathworks.storage.provider.FolderListEntry;
import com.mathworks.storage.provider.ProviderChannel;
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
 * HFTPProvider reads, over the name node's HTTP port, what HDFSProvider wrote.
 */
public class HFTPProviderTest {

    /**
     * Pure ASCII, so its String length equals its UTF-8 byte count, which the size check relies
     * on.
     */
    private static final String TEXT = "written through hdfs, read through hftp";

    private static MiniDFSCluster cluster;
    private static HFTPProvider hftp;
    private static String hftpRoot;

    @BeforeClass
    public static void startCluster() throws Exception {
        final Configuration conf = new Configuration();
        conf.set(MiniDFSCluster.HDFS_MINIDFS_BASEDIR, Files.createTempDirectory("minidfs").toString());
        cluster = new MiniDFSCluster.Builder(conf).numDataNodes(1).format(true).build();
        cluster.waitActive();
        // Has no trailing slash, so absolute paths are appended to it directly.
        hftpRoot = "hftp://localhost:" + cluster.getNameNode().getHttpAddress().getPort();

        final HDFSProvider hdfs = new HDFSProvider();
        // Opened with the same flags the HDFS tests use to create a file.
        final ProviderChannel out = hdfs.getChannel(new StorageURI(cluster.getURI() + "/shared/data.txt"), true, false, false);
        out.write(ByteBuffer.wrap(TEXT.getBytes(StandardCharsets.UTF_8)));
        out.close();
        hftp = new HFTPProvider();
    }

    @AfterClass
    public static void stopCluster() {
        if (cluster != null) {
            cluster.shutdown(true);
        }
    }

    @Test
    public void listsAndReadsAFileWrittenThroughHdfs() throws Exception {
        final StorageURI folder = new StorageURI(hftpRoot + "/shared");
        final StorageURI file = new StorageURI(hftpRoot + "/shared/data.txt");
        assertTrue(hftp.folderExists(folder));
        assertTrue(hftp.fileExists(file));
        final FolderListEntry[] entries = hftp.listFolder(folder);
        assertEquals(1, entries.length);
        assertEquals("data.txt", entries[0].getName());

        final ProviderChannel in = hftp.getReadOnlyChannel(file);
        assertEquals(TEXT.length(), in.size());
        final ByteBuffer buffer = ByteBuffer.allocate(64);
        // The 64-byte buffer exceeds the text, and the assertion expects a single read to return
        // all of it; count bounds the decoded bytes.
        final int count = in.read(buffer);
        in.close();
        assertEquals(TEXT, new String(buffer.array(), 0, count, StandardCharsets.UTF_8));
    }

    @Test
    public void readsInToTheBufferAtItsPosition() throws Exception {
        final ProviderChannel in = hftp.getReadOnlyChannel(new StorageURI(hftpRoot + "/shared/data.txt"));
        final ByteBuffer heap = ByteBuffer.allocate(16);
        // Position 4 and limit 9 leave 5 bytes, so the read fills indices 4 to 8 and leaves the
        // position at 9.
        heap.position(4).limit(9);
        assertEquals(5, in.read(heap));
        assertEquals(9, heap.position());
        final ByteBuffer direct = ByteBuffer.allocateDirect(8);
        direct.position(2);
        // Position 2 in an 8-byte buffer leaves 6 bytes. The channel continues from offset 5, so
        // these are text bytes 5 to 10.
        assertEquals(6, in.read(direct));
        in.close();
        // Decoding from index 4 checks that the bytes landed at the buffer's position, not at
        // index 0.
        assertEquals(TEXT.substring(0, 5), new String(heap.array(), 4, 5, StandardCharsets.UTF_8));
        final byte[] got = new byte[6];
        direct.position(2);
        direct.get(got);
        assertEquals(TEXT.substring(5, 11), new String(got, StandardCharsets.UTF_8));
    }

    @Test
    public void refusesAWrite() throws Exception {
        final StorageURI file = new StorageURI(hftpRoot + "/shared/new.txt");
        try {
            // Any ProviderException is accepted here.
            hftp.getChannel(file, true, false, false);
            fail("hftp is read-only");
        } catch (final ProviderException expected) {
            // reported as ResourceNotFound, like every failure of the provider
        }
        // The refused open leaves no file behind.
        assertFalse(hftp.fileExists(file));
    }
}

/*
 * Starts a mini HDFS cluster with one datanode in a temporary folder, once for the whole class,
 * and loads the loader thunk by class name. The test then checks through the proxy interfaces that
 * a sequence file round-trips. It writes three values with a sync after each one, checks the
 * folder listing, and reads the records back along with their class names and positions. Finally
 * it uses sync to jump back to the second record. The cluster and the loader are static and shared
 * by every test in the class, and stopCluster shuts the cluster down after them.
 */
package com.mathworks.storage.hdfsloader.thunk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mathworks.storage.hdfsloader.HdfsLoader;
import com.mathworks.storage.hdfsloader.proxy.FileStatusInterface;
import com.mathworks.storage.hdfsloader.proxy.FileSystemInterface;
import com.mathworks.storage.hdfsloader.proxy.MxArrayWritable2Interface;
import com.mathworks.storage.hdfsloader.proxy.PathInterface;
import com.mathworks.storage.hdfsloader.proxy.SequenceFileReaderInterface;
import com.mathworks.storage.hdfsloader.proxy.SequenceFileWriterInterface;
import com.mathworks.storage.hdfsloader.proxy.WritableInterface;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The thunks, loaded by class name as their caller does, on a mini cluster.
 */
public class HdfsLoaderThunkTest {

    private static MiniDFSCluster cluster;
    private static HdfsLoader loader;

    @BeforeClass
    public static void startCluster() throws Exception {
        final Configuration conf = new Configuration();
        // Each run gets its storage in a fresh temporary directory.
        conf.set(MiniDFSCluster.HDFS_MINIDFS_BASEDIR, Files.createTempDirectory("minidfs").toString());
        // format(true) formats the new cluster's storage before it starts.
        cluster = new MiniDFSCluster.Builder(conf).numDataNodes(1).format(true).build();
        // Blocks until the cluster is up, before any test uses the loader.
        cluster.waitActive();
        // Loaded by name as the caller does, so the test compiles only against HdfsLoader and the
        // interfaces, not against the thunk's type.
        loader = (HdfsLoader) Class.forName("com.mathworks.storage.hdfsloader.thunk.HdfsLoaderThunk")
                .getDeclaredConstructor().newInstance();
    }

    @AfterClass
    public static void stopCluster() {
        // startCluster may have failed before assigning the cluster, which leaves the field null.
        if (cluster != null) {
            cluster.shutdown(true);
        }
    }

    @Test
    public void sequenceFileRoundTripWithSyncAndPosition() throws Exception {
        final FileSystemInterface fs = loader.getFileSystem(cluster.getURI());
        // The folder path is built from a string, while the file path below is built from a URI,
        // so both newPath forms are exercised.
        final PathInterface folder = loader.newPath(cluster.getURI() + "/thunks");
        fs.mkdirs(folder);
        final PathInterface path = loader.newPath(URI.create(cluster.getURI() + "/thunks/values.seq"));
        final WritableInterface key = loader.newNullWritable();
        final byte[][] values = {bytes("first"), bytes("second value"), bytes("third")};

        // Key class is the null writable; the value class comes from a value built with no bytes.
        final SequenceFileWriterInterface writer = loader.newSequenceFileWriter(fs, fs.getConf(), path,
                key.getUnderlyingClass(), loader.newMxArrayWritable2().getUnderlyingClass());
        for (final byte[] value : values) {
            writer.append(key, loader.newMxArrayWritable2(value));
            // A sync after each append writes a sync marker behind that record, and the reader's
            // sync(long) below depends on those markers.
            writer.sync();
        }
        writer.close();

        final FileStatusInterface[] listing = fs.listStatus(folder);
        // The new folder holds only values.seq, so the listing has exactly one entry.
        assertEquals(1, listing.length);
        // Compares only the path parts of the URIs and ignores scheme and authority.
        assertEquals(path.toUri().getPath(), listing[0].getPath().toUri().getPath());
        assertFalse(listing[0].isDir());

        final SequenceFileReaderInterface reader = loader.newSequenceFileReader(fs, path, fs.getConf());
        // The reader reports the class names stored in the file header.
        assertEquals("org.apache.hadoop.io.NullWritable", reader.getKeyClassName());
        assertEquals("com.mathworks.hadoop.MxArrayWritable2", reader.getValueClassName());
        final MxArrayWritable2Interface value = loader.newMxArrayWritable2();
        // start is the position of the first record, just after the header.
        final long start = reader.getPosition();
        assertTrue(reader.next(key, value));
        assertArrayEquals(values[0], Arrays.copyOf(value.getBytes(), value.getLength()));
        // afterFirst is where the data after the first record begins.
        final long afterFirst = reader.getPosition();
        assertTrue(reader.next(key, value));
        assertArrayEquals(values[1], Arrays.copyOf(value.getBytes(), value.getLength()));
        assertTrue(reader.next(key, value));
        // Only three records were written, so a fourth next returns false.
        assertFalse(reader.next(key, value));

        // sync moves to the first record boundary after the position
        reader.sync(start + 1);
        // start + 1 falls inside the first record, so sync skips ahead to the marker written right
        // after that record, the same position getPosition gave after the first next.
        assertEquals(afterFirst, reader.getPosition());
        assertTrue(reader.next(key, value));
        assertArrayEquals(values[1], Arrays.copyOf(value.getBytes(), value.getLength()));
        reader.close();
    }

    /**
     * UTF-8 bytes of s, used both for writing and for comparing.
     */
    private static byte[] bytes(final String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }
}

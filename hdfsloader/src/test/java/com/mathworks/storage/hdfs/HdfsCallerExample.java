/*
 * Runs against a live cluster. Through the HDFS provider it creates a folder, writes a file
 * through a channel, lists it and reads it back, then lists and reads the same file through the
 * HFTP provider, then moves the file and removes it. Next it loads the loader thunk by class name
 * and, using only the proxy interfaces, writes three values to a sequence file and prints them
 * back. Finally it removes the folder and prints whether it still exists. Each step uses files
 * made by earlier steps, so the order of the calls matters.
 */
package com.mathworks.storage.hdfs;

import com.mathworks.storage.hdfsloader.HdfsLoader;
import com.mathworks.storage.hdfsloader.proxy.FileSystemInterface;
import com.mathworks.storage.hdfsloader.proxy.MxArrayWritable2Interface;
import com.mathworks.storage.hdfsloader.proxy.PathInterface;
import com.mathworks.storage.hdfsloader.proxy.SequenceFileReaderInterface;
import com.mathworks.storage.hdfsloader.proxy.SequenceFileWriterInterface;
import com.mathworks.storage.hdfsloader.proxy.WritableInterface;
import com.mathworks.storage.provider.FolderListEntry;
import com.mathworks.storage.provider.Provider;
import com.mathworks.storage.provider.ProviderChannel;
import com.mathworks.storage.provider.StorageURI;

import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * The README's example: the caller's part only, against a running HDFS.
 * Arguments: the hdfs root (hdfs://host:port) and the hftp root (hftp://host:http-port).
 */
public final class HdfsCallerExample {

    public static void main(final String[] args) throws Exception {
        // Both arguments must be given, and the hftp root must serve the same namespace, since the
        // hftp steps read the file written through hdfs.
        final String hdfsRoot = args[0];
        final String hftpRoot = args[1];

        final Provider hdfs = new HDFSProvider();
        final StorageURI folder = new StorageURI(hdfsRoot + "/example");
        final StorageURI file = new StorageURI(hdfsRoot + "/example/hello.txt");
        hdfs.createFolder(folder);
        // The channel is closed before the listing and the reads below, which expect the complete
        // file.
        final ProviderChannel out = hdfs.getChannel(file, true, false, false);
        out.write(ByteBuffer.wrap("hello through HDFSProvider".getBytes(StandardCharsets.UTF_8)));
        out.close();
        list("hdfs list", hdfs, folder);
        System.out.println("hdfs read: " + read(hdfs, file));

        final Provider hftp = new HFTPProvider();
        list("hftp list", hftp, new StorageURI(hftpRoot + "/example"));
        System.out.println("hftp read: " + read(hftp, new StorageURI(hftpRoot + "/example/hello.txt")));

        final StorageURI moved = new StorageURI(hdfsRoot + "/example/moved.txt");
        // The move stays in the same folder, so the next listing shows moved.txt in place of
        // hello.txt.
        hdfs.moveFile(file, moved, false);
        list("after move", hdfs, folder);
        hdfs.removeFile(moved);
        list("after remove", hdfs, folder);

        // Hadoop-free access: load the thunk by class name and use only the interfaces.
        final HdfsLoader loader = (HdfsLoader) Class.forName("com.mathworks.storage.hdfsloader.thunk.HdfsLoaderThunk")
                .getDeclaredConstructor().newInstance();
        // From here on only the loader and the proxy interfaces are used; the file system, its
        // configuration and the path go back into the loader's own factories.
        final FileSystemInterface fs = loader.getFileSystem(URI.create(hdfsRoot));
        final PathInterface path = loader.newPath(hdfsRoot + "/example/values.seq");
        final WritableInterface key = loader.newNullWritable();
        // The writer takes its key and value classes from sample objects: the null key, and a
        // value built with no bytes only to read its class.
        final SequenceFileWriterInterface writer = loader.newSequenceFileWriter(fs, fs.getConf(), path,
                key.getUnderlyingClass(), loader.newMxArrayWritable2().getUnderlyingClass());
        for (final String v : new String[] {"one", "two", "three"}) {
            // The same key object goes with every record; each value wraps the UTF-8 bytes of one
            // word.
            writer.append(key, loader.newMxArrayWritable2(v.getBytes(StandardCharsets.UTF_8)));
        }
        writer.close();
        // The writer is closed first, so the reader sees all three records.
        final SequenceFileReaderInterface reader = loader.newSequenceFileReader(fs, path, fs.getConf());
        // One value object is reused for every record, and each call to next refills it.
        final MxArrayWritable2Interface value = loader.newMxArrayWritable2();
        while (reader.next(key, value)) {
            // Only the first getLength bytes are decoded, not the whole array that getBytes
            // returns.
            System.out.println(reader.getValueClassName() + ": " + new String(value.getBytes(), 0, value.getLength(), StandardCharsets.UTF_8));
        }
        reader.close();

        // The folder still holds values.seq, which is never deleted on its own, and the folder is
        // removed along with it; the printed result is expected to be false.
        hdfs.removeFolder(folder);
        System.out.println("folder exists after removeFolder: " + hdfs.folderExists(folder));
    }

    /**
     * Prints the label and the entry names on one line separated by spaces, e.g. "hdfs list:
     * hello.txt".
     */
    private static void list(final String label, final Provider provider, final StorageURI folder) throws Exception {
        final StringBuilder names = new StringBuilder(label + ":");
        for (final FolderListEntry entry : provider.listFolder(folder)) {
            names.append(' ').append(entry.getName());
        }
        System.out.println(names);
    }

    /**
     * Sizes the buffer from the channel's reported size cast to int, makes a single read, and
     * decodes only the count that read returned.
     */
    private static String read(final Provider provider, final StorageURI file) throws Exception {
        final ProviderChannel in = provider.getReadOnlyChannel(file);
        final ByteBuffer buffer = ByteBuffer.allocate((int) in.size());
        final int count = in.read(buffer);
        in.close();
        return new String(buffer.array(), 0, count, StandardCharsets.UTF_8);
    }
}

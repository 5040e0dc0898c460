/*
 * Lists the Hadoop operations a loaded implementation must supply, with every Hadoop type replaced
 * by a proxy interface from the proxy package. Configurations, paths, file systems, writables and
 * sequence-file readers and writers created through one method are passed back into the others.
 */
package com.mathworks.storage.hdfsloader;

import com.mathworks.storage.hdfsloader.proxy.ConfigurationInterface;
import com.mathworks.storage.hdfsloader.proxy.ContextClassLoaderGuardInterface;
import com.mathworks.storage.hdfsloader.proxy.FileSystemInterface;
import com.mathworks.storage.hdfsloader.proxy.MxArrayWritable2Interface;
import com.mathworks.storage.hdfsloader.proxy.PathInterface;
import com.mathworks.storage.hdfsloader.proxy.SequenceFileReaderInterface;
import com.mathworks.storage.hdfsloader.proxy.SequenceFileWriterInterface;
import com.mathworks.storage.hdfsloader.proxy.WritableInterface;

import java.io.IOException;
import java.net.URI;

/**
 * Hadoop access with no Hadoop types in its signatures. A caller without Hadoop on its class path
 * loads an implementation by class name through a class loader that holds Hadoop, and does all
 * Hadoop work through it.
 */
public interface HdfsLoader {

    /**
     * Resolves a class name, and can fail with ClassNotFoundException.
     */
    Class<?> findClass(String name) throws ClassNotFoundException;

    ConfigurationInterface newConfiguration();

    /**
     * Pairs with setGlobalConfiguration as a get and set on one shared configuration, whereas
     * newConfiguration returns a new one.
     */
    ConfigurationInterface getGlobalConfiguration();

    void setGlobalConfiguration(ConfigurationInterface configuration);

    PathInterface newPath(String path);

    PathInterface newPath(URI uri);

    /**
     * Can fail with IOException or InterruptedException.
     */
    FileSystemInterface getFileSystem(URI location) throws IOException, InterruptedException;

    void enableLogging();

    ContextClassLoaderGuardInterface newContextClassLoaderGuard();

    MxArrayWritable2Interface newMxArrayWritable2();

    /**
     * The second form takes a byte array, while the other takes no arguments.
     */
    MxArrayWritable2Interface newMxArrayWritable2(byte[] bytes);

    WritableInterface newNullWritable();

    /**
     * The reader takes the file system, path and configuration in that order, while the writer
     * below takes the configuration before the path.
     */
    SequenceFileReaderInterface newSequenceFileReader(FileSystemInterface filesystem,
                                                      PathInterface path,
                                                      ConfigurationInterface conf) throws IOException;

    /**
     * The key and value classes are plain Class objects, since no Hadoop type may appear in the
     * signature.
     */
    SequenceFileWriterInterface newSequenceFileWriter(FileSystemInterface filesystem,
                                                      ConfigurationInterface conf,
                                                      PathInterface path,
                                                      Class<?> keyClass,
                                                      Class<?> valueClass) throws IOException;
}

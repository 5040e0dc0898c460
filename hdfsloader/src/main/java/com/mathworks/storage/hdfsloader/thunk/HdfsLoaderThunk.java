/*
 * Acts as the factory that hands out thunks: each method builds a wrapper around a new or
 * looked-up Hadoop or hdfs object and returns it as its proxy interface. Methods that take
 * proxies, such as the sequence-file reader and writer factories, unwrap them again with getRaw
 * and a cast. They therefore expect arguments whose getRaw returns the matching Hadoop type, as
 * the thunks made here do. The global configuration and the file-system lookup go through
 * ConfigurationSingleton. Logging setup changes the shared Log.LOGGER and one static console
 * handler.
 */
package com.mathworks.storage.hdfsloader.thunk;

import com.mathworks.storage.hdfs.ConfigurationSingleton;
import com.mathworks.storage.hdfs.Log;
import com.mathworks.storage.hdfsloader.HdfsLoader;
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
import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Level;

import org.apache.hadoop.conf.Configuration;

public class HdfsLoaderThunk implements HdfsLoader {

    /**
     * The one console handler that enableLogging() attaches, however often it is called.
     */
    private static final Handler CONSOLE_HANDLER = new ConsoleHandler();

    /**
     * Resolves the name with the class loader that loaded HdfsLoaderThunk, not the caller's, and
     * throws ClassNotFoundException when that loader cannot find it.
     */
    public Class<?> findClass(String name) throws ClassNotFoundException {
        return HdfsLoaderThunk.class.getClassLoader().loadClass(name);
    }

    @Override
    public ConfigurationInterface newConfiguration() {
        // Each call gives a separate Configuration holding Hadoop defaults, not the global one.
        return new ConfigurationThunk();
    }

    @Override
    public ConfigurationInterface getGlobalConfiguration() {
        // Each call makes a new wrapper around the object that ConfigurationSingleton.get returns.
        return new ConfigurationThunk(ConfigurationSingleton.get());
    }

    @Override
    public void setGlobalConfiguration(ConfigurationInterface configuration) {
        // getRaw must return a Hadoop Configuration, as a ConfigurationThunk's does; anything else
        // fails with ClassCastException before the singleton is set.
        ConfigurationSingleton.set((Configuration) configuration.getRaw());
    }

    @Override
    public PathInterface newPath(String path) {
        return new PathThunk(path);
    }

    @Override
    public PathInterface newPath(URI uri) {
        return new PathThunk(uri);
    }

    @Override
    public FileSystemInterface getFileSystem(URI location) throws IOException, InterruptedException {
        // The file system for the URI is looked up through ConfigurationSingleton and then
        // wrapped, and InterruptedException can come from that lookup.
        return new FileSystemThunk(ConfigurationSingleton.getFileSystem(location));
    }

    @Override
    public void enableLogging() {
        // Both the handler and Log.LOGGER need Level.ALL, because java.util.logging publishes a
        // record only if the logger and then the handler each accept its level.
        CONSOLE_HANDLER.setLevel(Level.ALL);

        Log.LOGGER.setLevel(Level.ALL);
        // Removed first, so a repeated call does not attach it twice.
        Log.LOGGER.removeHandler(CONSOLE_HANDLER);
        Log.LOGGER.addHandler(CONSOLE_HANDLER);
    }

    @Override
    public ContextClassLoaderGuardInterface newContextClassLoaderGuard() {
        // The guard is created here, so the caller owns it from this call on and ends it with
        // close on the result.
        return new ContextClassLoaderGuardThunk();
    }

    @Override
    public MxArrayWritable2Interface newMxArrayWritable2() {
        return new MxArrayWritable2Thunk();
    }

    @Override
    public MxArrayWritable2Interface newMxArrayWritable2(final byte[] bytes) {
        // Builds the wrapped writable from the given bytes.
        return new MxArrayWritable2Thunk(bytes);
    }

    @Override
    public WritableInterface newNullWritable() {
        return new NullWritableThunk();
    }

    @Override
    public SequenceFileReaderInterface newSequenceFileReader(final FileSystemInterface filesystem,
                                                             final PathInterface path,
                                                             final ConfigurationInterface conf) throws IOException {
        // The argument order here is filesystem, path, conf, which differs from the filesystem,
        // conf, path order of newSequenceFileWriter.
        return new SequenceFileReaderThunk(filesystem, path, conf);
    }

    @Override
    public SequenceFileWriterInterface newSequenceFileWriter(final FileSystemInterface filesystem,
                                                             final ConfigurationInterface conf,
                                                             final PathInterface path,
                                                             final Class<?> keyClass,
                                                             final Class<?> valueClass) throws IOException {
        // keyClass and valueClass fix the classes that every appended record must have, and
        // getUnderlyingClass on a WritableInterface gives a matching value.
        return new SequenceFileWriterThunk(filesystem, conf, path, keyClass, valueClass);
    }
}

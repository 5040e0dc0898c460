/*
 * Writes Hadoop SequenceFile records through SequenceFileWriterInterface. The constructor unwraps
 * its proxies and creates the file with fixed key and value classes. append then adds one record
 * per call from the wrapped writables. sync inserts a marker that a reader can seek to, and close
 * finishes the file.
 */
package com.mathworks.storage.hdfsloader.thunk;

import com.mathworks.storage.hdfsloader.proxy.ConfigurationInterface;
import com.mathworks.storage.hdfsloader.proxy.FileSystemInterface;
import com.mathworks.storage.hdfsloader.proxy.PathInterface;
import com.mathworks.storage.hdfsloader.proxy.SequenceFileWriterInterface;
import com.mathworks.storage.hdfsloader.proxy.WritableInterface;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.SequenceFile;
import org.apache.hadoop.io.Writable;

public class SequenceFileWriterThunk implements SequenceFileWriterInterface {

    private final SequenceFile.Writer fRaw;

    public SequenceFileWriterThunk(final FileSystemInterface filesystem,
                                   final ConfigurationInterface conf,
                                   final PathInterface path,
                                   final Class<?> keyClass,
                                   final Class<?> valueClass) throws IOException {
        // The file is created here, so a failure to create it surfaces from the constructor as
        // IOException, and each proxy's getRaw must return the Hadoop type it is cast to.
        fRaw = SequenceFile.createWriter((FileSystem) filesystem.getRaw(), (Configuration) conf.getRaw(),
                (Path) path.getRaw(), keyClass, valueClass);
    }

    @Override
    public void append(final WritableInterface key, final WritableInterface value) throws IOException {
        // Hadoop rejects a key or value whose class differs from the keyClass or valueClass given
        // to the constructor with an IOException.
        fRaw.append((Writable) key.getRaw(), (Writable) value.getRaw());
    }

    @Override
    public void sync() throws IOException {
        fRaw.sync();
    }

    @Override
    public void close() throws IOException {
        // Records can stay in Hadoop's buffers until close, so a writer that is never closed can
        // leave the file incomplete.
        fRaw.close();
    }

    @Override
    public Object getRaw() {
        return fRaw;
    }
}

/*
 * Reads a Hadoop SequenceFile of key/value records through SequenceFileReaderInterface. The
 * constructor unwraps the file-system, path and configuration proxies and opens the reader at
 * once. After that, next fills caller-owned key and value writables one record at a time.
 * getPosition and sync let the caller find record boundaries and jump to them, and close releases
 * the file.
 */
package com.mathworks.storage.hdfsloader.thunk;

import com.mathworks.storage.hdfsloader.proxy.ConfigurationInterface;
import com.mathworks.storage.hdfsloader.proxy.FileSystemInterface;
import com.mathworks.storage.hdfsloader.proxy.PathInterface;
import com.mathworks.storage.hdfsloader.proxy.SequenceFileReaderInterface;
import com.mathworks.storage.hdfsloader.proxy.WritableInterface;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.SequenceFile;
import org.apache.hadoop.io.Writable;

class SequenceFileReaderThunk implements SequenceFileReaderInterface {
    
    private final SequenceFile.Reader fRaw;
    
    SequenceFileReaderThunk(final FileSystemInterface filesystem,
                            final PathInterface path,
                            final ConfigurationInterface conf) throws IOException {
        // Opening reads the file header here, so a missing file or one that is not a SequenceFile
        // fails in the constructor with IOException.
        fRaw = new SequenceFile.Reader((FileSystem) filesystem.getRaw(), (Path) path.getRaw(), (Configuration) conf.getRaw());
    }

    @Override
    public String getKeyClassName() {
        // These names come from the file header, so a caller can check them before choosing which
        // writables to pass to next.
        return fRaw.getKeyClassName();
    }

    @Override
    public String getValueClassName() {
        return fRaw.getValueClassName();
    }

    @Override
    public long getPosition() throws IOException {
        return fRaw.getPosition();
    }

    @Override
    public boolean next(final WritableInterface key, final WritableInterface value) throws IOException {
        // Returns false once no record is left; otherwise it reads the record into the given
        // objects in place, so their getRaw values must be Writables of the header's classes.
        return fRaw.next((Writable) key.getRaw(), (Writable) value.getRaw());
    }

    @Override
    public void sync(final long position) throws IOException {
        // Moves to the first sync marker after the given byte position, such as one written by
        // SequenceFileWriterThunk.sync, so reading can start mid-file on a record boundary.
        fRaw.sync(position);
    }

    @Override
    public void close() throws IOException {
        // The reader cannot be used after this call.
        fRaw.close();
    }

    @Override
    public Object getRaw() {
        return fRaw;
    }
}

package com.mathworks.storage.gds;

import com.mathworks.storage.provider.FileMetadata;
import com.mathworks.storage.provider.ProviderException;

import java.nio.ByteBuffer;

/**
 * Abstraction of the technique to be used for open GDS file access.
 * <p/>
 * This interface provides an abstraction for how reads and writes are performed on GDS, when to sync the local and
 * server side versions of the file, how to record and make local modifications to the file available, etc.
 * <p/>
 * This class is thread safe
 */
public interface GDSOpenFile {
    /**
     * Gets a handle that allows writes, truncating first when asked.
     */
    public void reopenReadWrite(boolean truncate) throws ProviderException;

    public long write(ByteBuffer src, long pos) throws ProviderException;

    public long append(ByteBuffer src) throws ProviderException;

    /**
     * Returns the position after the bytes read, or -1 at end of file in
     * GDSIncrementalUpdateOpenFile.
     */
    public long read(ByteBuffer dst, long pos) throws ProviderException;

    public long size() throws ProviderException;

    public long lastModified() throws ProviderException;

    public FileMetadata getMetadata();

    public boolean isWritable() throws ProviderException;

    /**
     * Returns whether the file was dirty at close.
     */
    public boolean close() throws ProviderException;
}

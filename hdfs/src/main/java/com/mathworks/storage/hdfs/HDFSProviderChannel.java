package com.mathworks.storage.hdfs;

import com.mathworks.storage.provider.ProviderChannel;
import com.mathworks.storage.provider.ProviderErrorCode;
import com.mathworks.storage.provider.ProviderException;
import com.mathworks.storage.provider.StorageURI;

import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.WritableByteChannel;

import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;

/**
 * A channel for reading and writing files in HDFS. This class provides an implementation of the
 * ProviderChannel interface for HDFS backends.  See that interface for details on the meaning of
 * the methods below.
 */
public final class HDFSProviderChannel implements ProviderChannel
{
    /**
     * The input stream of the HDFS connection.
     */
    private FSDataInputStream inputstream_;
    
    /**
     * The output stream of the HDFS connection.
     */
    private FSDataOutputStream outputstream_;
    
    /**
     * The file metadata.
     */
    private FileStatus metadata_;
    
    /**
     * The path of the file.
     */
    private StorageURI location_;
    
    /**
     * Creates the communications channel for the given file in READ ONLY mode.
     * 
     * @param fis
     *            The opened input stream for the HDFS file.
     * @param fileMetadata
     *            The metadata of the file being read.
     * @param uri
     *            The storage URI of the file.
     * @return A provider channel for reading from files in the HDFS file
     *         system.
     */
    public static HDFSProviderChannel openReadOnly(final FSDataInputStream fis, final FileStatus fileMetadata, final StorageURI uri) throws ProviderException
    {
        return new HDFSProviderChannel(fis, fileMetadata, uri);
    }
    
    /**
     * Creates the communications channel for the given file in WRITE mode.
     * 
     * @param fos
     *            The opened output stream for the HDFS file.
     * @param fileMetadata
     *            The metadata about the file being written.
     * @param uri
     *            The storage URI of the file.
     * @return A provider channel for writing to files in the HDFS file
     *         system.
     */
    public static ProviderChannel openForWrite(final FSDataOutputStream fos, final FileStatus fileMetadata, final StorageURI uri) throws ProviderException
    {
        return new HDFSProviderChannel(fos, fileMetadata, uri);
    }
    
    /**
     * Creates the communications channel for the given file in READ ONLY mode.
     * 
     * @param fis
     *            The opened input stream for the HDFS file.
     * @param fileMetadata
     *            The metadata of the file being read.
     * @param uri
     *            The storage URI of the file.
     */
    private HDFSProviderChannel(final FSDataInputStream fis, final FileStatus fileMetadata, StorageURI uri)
    {
        this.inputstream_ = fis;
        // A null output stream marks this channel as read-only; position() and close() test these
        // fields to decide which stream to use.
        this.outputstream_ = null;
        this.metadata_ = fileMetadata;
        this.location_ = uri;
    }
    
    /**
     * Creates the communications channel for the given file in WRITE mode.
     * @param fos
     *            The opened output stream for the HDFS file.
     * @param fileMetadata
     *            The metadata about the file being written.
     * @param uri
     *            The storage URI of the file.
     */
    private HDFSProviderChannel(final FSDataOutputStream fos, final FileStatus fileMetadata, StorageURI uri)
    {
        // A null input stream marks this channel as write-only, so position(long) does nothing on
        // it.
        this.inputstream_ = null;
        this.outputstream_ = fos;
        this.metadata_ = fileMetadata;
        this.location_ = uri;
    }
    
    /**
     * This is here as a generic constructor for completeness.
     * 
     * @param fis
     *            The opened input stream for the HDFS file.
     * @param fos
     *            The opened output stream for the HDFS file.
     * @param fileMetadata
     *            The metadata about the file being written.
     * @param uri
     *            The storage URI of the file.
     */
    private HDFSProviderChannel(final FSDataInputStream fis, final FSDataOutputStream fos, final FileStatus fileMetadata, StorageURI uri)
    {
        // With both streams set, position() reports the input stream's position, and close()
        // closes both, output first.
        this.inputstream_ = fis;
        this.outputstream_ = fos;
        this.metadata_ = fileMetadata;
        this.location_ = uri;
    }

    @Override
    public int read(final ByteBuffer dst) throws ProviderException
    {
        try
        {
            try(final ContextClassLoaderGuard contextClassLoaderGuard = new ContextClassLoaderGuard())
            {
                /**
                 * The array that data will be read into.
                 */
                final byte[] buffer;
                
                /**
                 * Indicates whether or not the buffer has a backing array.
                 */
                final boolean hasArray = dst.hasArray();
                
                /**
                 * Maximum to read at a time: the space between the buffer's position and limit.
                 */
                final int remaining = dst.remaining();
                
                /**
                 * Where in the array the bytes go.
                 */
                final int offset;
                
                // An array-backed buffer is read into directly at its position; otherwise a
                // temporary array of the buffer's remaining space is used and then copied in.
                if (hasArray)
                {
                    buffer = dst.array();
                    offset = dst.arrayOffset() + dst.position();
                }
                else
                {
                    buffer = new byte[remaining];
                    offset = 0;
                }
                // Follows the InputStream contract: the number of bytes read, or -1 at end of
                // stream.
                int retval = inputstream_.read(buffer, offset, remaining);
                if (retval > 0)
                {
                    // The buffer's position moves past the bytes read.
                    if (hasArray)
                    {
                        dst.position(dst.position() + retval);
                    }
                    else
                    {
                        dst.put(buffer, 0, retval);
                    }
                }
                return retval;
            }
        }
        catch (Exception e)
        {
            // Any failure, whatever its cause, is logged and reported to the caller as
            // ResourceNotFound for this location.
            Log.logException(HadoopProviderImpl.class,
                             "read", e, dst);
            throw new ProviderException(ProviderErrorCode.ResourceNotFound, location_);
        }
    }

    @Override
    public int write(final ByteBuffer src) throws ProviderException
    {
        try
        {
            try(final ContextClassLoaderGuard contextClassLoaderGuard = new ContextClassLoaderGuard())
            {
                // Wrap the output stream in a channel for writing the buffer.
                final WritableByteChannel channel = Channels.newChannel(outputstream_);
                // Returns the number of bytes written from src.
                return channel.write(src);
            }
        }
        catch (Exception e)
        {
            Log.logException(HadoopProviderImpl.class,
                             "write", e, src);
            throw new ProviderException(ProviderErrorCode.ResourceNotFound, location_);
        }
    }

    @Override
    public long position() throws ProviderException
    {
        try
        {
            try(final ContextClassLoaderGuard contextClassLoaderGuard = new ContextClassLoaderGuard())
            {
                // The input stream takes precedence when both streams are present.
                if (inputstream_ != null)
                {
                    return inputstream_.getPos();
                }
                else
                {
                    if (outputstream_ != null)
                    {
                        return outputstream_.getPos();
                    }
                    else
                    {
                        // -1 signals that the channel has no open stream at all.
                        return -1;
                    }
                }
            }
        }
        catch (Exception e)
        {
            Log.logException(HadoopProviderImpl.class,
                             "position", e);
            throw new ProviderException(ProviderErrorCode.ResourceNotFound, location_);
        }
    }

    @Override
    public void position(final long newPosition) throws ProviderException
    {
        try
        {
            try(final ContextClassLoaderGuard contextClassLoaderGuard = new ContextClassLoaderGuard())
            {
                // Only a reading channel can seek; on a writing channel the new position is
                // ignored without error.
                if (inputstream_ != null)
                {
                    inputstream_.seek(newPosition);
                }
            }
        }
        catch (Exception e)
        {
            Log.logException(HadoopProviderImpl.class,
                             "position", e, newPosition);
            throw new ProviderException(ProviderErrorCode.ResourceNotFound, location_);
        }
    }

    @Override
    public long size() throws ProviderException
    {
        // Reports the length held in the metadata passed at construction, so writes made through
        // this channel do not change it.
        return metadata_.getLen();
    }

    @Override
    public void close() throws ProviderException
    {
        try
        {
            try(final ContextClassLoaderGuard contextClassLoaderGuard = new ContextClassLoaderGuard())
            {
                // The output stream is closed before the input stream.
                if(outputstream_ != null)
                {
                    // Recursively closes underlying stream
                    outputstream_.close();
                }
                if(inputstream_ != null)
                {
                    // Recursively closes underlying stream
                    inputstream_.close();
                }
            }
        }
        catch (Exception e)
        {
            Log.logException(HadoopProviderImpl.class,
                             "close", e);
            throw new ProviderException(ProviderErrorCode.ResourceNotFound, location_);
        }
    }
}

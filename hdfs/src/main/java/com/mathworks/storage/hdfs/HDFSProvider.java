package com.mathworks.storage.hdfs;

import com.mathworks.storage.provider.ProviderChannel;
import com.mathworks.storage.provider.StorageURI;

import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;

/**
 * A {@link HadoopProviderImpl} implementation for the <code>hdfs</code>
 * scheme.
 */
public final class HDFSProvider extends HadoopProviderImpl
{
    /**
     * The URI scheme used in this provider.
     */
    private static final String SCHEME = "hdfs";
    
    /**
     * Constructs a HDFSProvider, which handles IRIs with scheme {@value #SCHEME}.
     */
    public HDFSProvider() throws Exception
    {
        // All IRIs this provider handles are expected to use the hdfs scheme.
        super(SCHEME);
    }

    /**
     * Called with a stream already opened for reading; the returned channel supports read, seek
     * and position.
     */
    @Override
    public ProviderChannel getReadOnlyChannel(final FSDataInputStream strm, final FileStatus stat, final StorageURI uri) throws Exception
    {
        return HDFSProviderChannel.openReadOnly(strm, stat, uri);
    }
    
    /**
     * Called with a stream already opened for writing; the returned channel writes but ignores
     * seek requests.
     */
    @Override
    public ProviderChannel getWritableChannel(final FSDataOutputStream strm, final FileStatus stat, final StorageURI uri) throws Exception
    {
        return HDFSProviderChannel.openForWrite(strm, stat, uri);
    }
}

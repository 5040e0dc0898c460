/*
 * Passes the "hftp" scheme to the shared Hadoop provider base, then wraps the streams that base
 * supplies in HFTPProviderChannel instances. Reads get a channel over the input stream, while
 * write requests end in a ProviderException.
 */
package com.mathworks.storage.hdfs;

import com.mathworks.storage.provider.ProviderChannel;
import com.mathworks.storage.provider.StorageURI;

import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;

/**
 * This class represents a read-only StorageProvider backed by an HFTP instance.
 */
public final class HFTPProvider extends HadoopProviderImpl
{
    private static final String SCHEME = "hftp";
    
    public HFTPProvider() throws Exception
    {
    	super(SCHEME);
    }
    
    @Override
    public ProviderChannel getReadOnlyChannel(FSDataInputStream strm, FileStatus stat, StorageURI uri) throws Exception
    {
    	return HFTPProviderChannel.openReadOnly(strm, stat, uri);
    }
    
    @Override
    public ProviderChannel getWritableChannel(FSDataOutputStream strm, FileStatus stat, StorageURI uri) throws Exception
    {
    	// openForWrite throws an IOError ProviderException without using the stream, so no
    	// writable channel is ever returned.
    	return HFTPProviderChannel.openForWrite(strm, stat, uri);
    }
}

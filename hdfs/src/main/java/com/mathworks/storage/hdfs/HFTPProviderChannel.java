package com.mathworks.storage.hdfs;

import com.mathworks.storage.provider.ProviderChannel;
import com.mathworks.storage.provider.ProviderErrorCode;
import com.mathworks.storage.provider.ProviderException;
import com.mathworks.storage.provider.StorageURI;

import java.nio.ByteBuffer;

import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;

/**
 * This class provides a read-only implementation of the ProviderChannel interface for
 * HFTP backends.  See that interface for details on the meaning of the methods
 * below.
 */
public final class HFTPProviderChannel implements ProviderChannel
{	
    /**
     * There is no output stream, so writing and positioning always throw IOError.
     */
    private FSDataInputStream inputstream_;
    private FileStatus metadata_;
    private StorageURI location_;

    public static HFTPProviderChannel openReadOnly(FSDataInputStream fis, FileStatus fileMetadata, StorageURI uri) throws ProviderException
    {
        return new HFTPProviderChannel(fis, fileMetadata, uri);
    }
   
    /**
     * The given stream is neither stored nor closed here; it stays with the caller.
     */
    public static ProviderChannel openForWrite(FSDataOutputStream fos, FileStatus fileMetadata, StorageURI uri) throws ProviderException
    {
        throw new ProviderException(ProviderErrorCode.IOError, uri); // TODO: use a better error code.
    }
    
    private HFTPProviderChannel(FSDataInputStream fis, FileStatus fileMetadata, StorageURI uri)
    {
    	inputstream_ = fis;
        metadata_ = fileMetadata;
        location_ = uri;
    }

    @Override
    public int read(ByteBuffer dst) throws ProviderException
    {
        try
        {
            // Heap buffers are read into directly at their position. Other buffers use a temporary
            // array of their remaining space, of which the bytes read are then copied in.
            boolean hasArray = dst.hasArray();
            int remaining = dst.remaining();
            byte[] buffer = hasArray ? dst.array() : new byte[remaining];
            int offset = hasArray ? dst.arrayOffset() + dst.position() : 0;
           
            int retval = inputstream_.read(buffer, offset, remaining);
            if(retval > 0)
            {
                if(hasArray)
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
        catch(Exception e)
        {
        	// The cause is printed before being turned into ResourceNotFound, since the exception
        	// does not carry it.
        	System.err.println("Error reading HFTP stream: " + e.getLocalizedMessage());
            throw new ProviderException(ProviderErrorCode.ResourceNotFound, location_);
        }
    }

    @Override
    public int write(ByteBuffer src) throws ProviderException
    {
        throw new ProviderException(ProviderErrorCode.IOError, location_); // TODO: more approp. error
    }

    @Override
    public long position() throws ProviderException
    {
    	// The position cannot be queried or set, even on a read channel.
    	throw new ProviderException(ProviderErrorCode.IOError, location_); // TODO: more approp. error
    }

    public void position(long newPosition) throws ProviderException
    {
    	throw new ProviderException(ProviderErrorCode.IOError, location_); // TODO: more approp. error
    }

    @Override
    public long size() throws ProviderException
    {
    	// Length comes from the FileStatus captured at open.
    	return metadata_.getLen();
    }

    @Override
    public void close() throws ProviderException
    {
    	try
    	{
    		if(inputstream_ != null)
    		{
    			inputstream_.close();
    		}
    	}
    	catch(Exception e)
    	{
        	System.err.println("Error closing HFTP stream: " + e.getLocalizedMessage());
            throw new ProviderException(ProviderErrorCode.ResourceNotFound, location_);
    	}
    }
}

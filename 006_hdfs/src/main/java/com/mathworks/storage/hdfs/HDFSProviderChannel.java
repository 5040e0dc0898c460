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
 * This class provides an implementation of the ProviderChannel interface for
 * HDFS backends.  See that interface for details on the meaning of the methods
 * below.
 */
public final class HDFSProviderChannel implements ProviderChannel
{	
    /**
     * Channels from the factory methods hold exactly one stream; the other is null.
     */
    private FSDataInputStream inputstream_;
    private FSDataOutputStream outputstream_;
    private FileStatus metadata_;
    private StorageURI location_;

    public static HDFSProviderChannel openReadOnly(FSDataInputStream fis, FileStatus fileMetadata, StorageURI uri) throws ProviderException
    {
        return new HDFSProviderChannel(fis, fileMetadata, uri);
    }
   
    public static ProviderChannel openForWrite(FSDataOutputStream fos, FileStatus fileMetadata, StorageURI uri) throws ProviderException
    {
        return new HDFSProviderChannel(fos, fileMetadata, uri);
    }
    
    private HDFSProviderChannel(FSDataInputStream fis, FileStatus fileMetadata, StorageURI uri)
    {
    	inputstream_ = fis;
        outputstream_ = null;
        metadata_ = fileMetadata;
        location_ = uri;
    }
    
    private HDFSProviderChannel(FSDataOutputStream fos, FileStatus fileMetadata, StorageURI uri)
    {
    	inputstream_ = null;
        outputstream_ = fos;
        metadata_ = fileMetadata;
        location_ = uri;	
    }
    
    private HDFSProviderChannel(FSDataInputStream fis, FSDataOutputStream fos, FileStatus fileMetadata, StorageURI uri)
    {
        inputstream_ = fis;
        outputstream_ = fos;
        metadata_ = fileMetadata;
        location_ = uri;
    }

    @Override
    public int read(ByteBuffer dst) throws ProviderException
    {
        try
        {
            // Heap buffers are read into directly. Other buffers use a temporary array of the same
            // capacity, which is then copied in whole. The return value is the stream's count, or
            // -1 at end of stream.
            boolean hasArray = dst.hasArray();
            int capacity = dst.capacity();
            byte[] buffer = hasArray ? dst.array() : new byte[capacity];
           
            int retval = inputstream_.read(buffer);
            if(!hasArray)
            {
                dst.put(buffer);
            }
            
            return retval;
        }
        catch(Exception e)
        {
            // Every failure is reported as ResourceNotFound.
            throw new ProviderException(ProviderErrorCode.ResourceNotFound, location_);
        }
    }

    @Override
    public int write(ByteBuffer src) throws ProviderException
    {
        try
        {
        	// Writes the entire backing array of src and returns the running total written through
        	// this stream, not the count for this call.
        	outputstream_.write(src.array(), 0, src.array().length);
        	return outputstream_.size();
        }
        catch(Exception e)
        {
            //TODO: propagate the exception correctly!
        	e.printStackTrace();
            throw new ProviderException(ProviderErrorCode.ResourceNotFound, location_);
        }
    }

    @Override
    public long position() throws ProviderException
    {
        try
        {
        	// Input position takes precedence, then output; 0 when neither stream is set.
        	return inputstream_ != null ? inputstream_.getPos() : outputstream_ == null ? 0l : outputstream_.getPos();
        }
        catch(Exception e)
        {
        	//TODO: propagate the exception correctly!
        	e.printStackTrace();
            throw new ProviderException(ProviderErrorCode.ResourceNotFound, location_);
        }
    }

    /**
     * Seeks only on read channels; on a write channel this does nothing.
     */
    public void position(long newPosition) throws ProviderException
    {
    	try
    	{
    		if(inputstream_ != null)
    		{
    			inputstream_.seek(newPosition);
    		}
    	}
    	catch(Exception e)
    	{
    		//TODO: propagate the exception correctly!
        	e.printStackTrace();
            throw new ProviderException(ProviderErrorCode.ResourceNotFound, location_);
    	}
    }

    @Override
    public long size() throws ProviderException
    {
    	// Length comes from the FileStatus captured at open and does not track writes.
    	return metadata_.getLen();
    }

    @Override
    public void close() throws ProviderException
    {
    	try
    	{
    		// Output is closed before input; either may be null.
    		if(outputstream_ != null)
    		{
    			outputstream_.close();
    		}
    		if(inputstream_ != null)
    		{
    			inputstream_.close();
    		}
    	}
    	catch(Exception e)
    	{
    		//TODO: propagate the exception correctly!
        	e.printStackTrace();
            throw new ProviderException(ProviderErrorCode.ResourceNotFound, location_);
    	}
    }
}

/*
 * Adapts a SeekableByteChannel to ProviderChannel. Each call is forwarded, and any IOException
 * becomes a ProviderIOException tagged with the file's URI. In append mode, each write first moves
 * to the current end. Closing always notifies the close handler, even when the close itself fails.
 */
package com.mathworks.storage.provider;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;

import org.jetbrains.annotations.NotNull;

/**
 * Wraps a SeekableByteChannel and adapts it to the ProviderChannel interface.
 */
public class ProviderChannelAdapter implements ProviderChannel
{
    private final SeekableByteChannel fChannel;
    private final StorageURI fStorageURI;
    private final boolean fAppendMode;
    private final ChannelClosedHandler fChannelClosedHandler;

    public ProviderChannelAdapter(@NotNull SeekableByteChannel channel, @NotNull StorageURI storageURI, boolean appendMode,
                          @NotNull ChannelClosedHandler channelClosedHandler)
    {
        fChannel = channel;
        fStorageURI = storageURI;
        fAppendMode = appendMode;
        fChannelClosedHandler = channelClosedHandler;
    }

    @Override
    public int read(ByteBuffer dest) throws ProviderException
    {
        try
        {
            return fChannel.read(dest);
        }
        catch (IOException e)
        {
            throw newProviderIOException(e);
        }
    }

    @Override
    public int write(ByteBuffer src) throws ProviderException
    {
        try
        {
            if(fAppendMode)
            {
                // Seeks to the end before every write, so appended bytes land at the end even if
                // the caller moved the position. For example, with size 100 and position 10, the
                // write starts at 100.
                fChannel.position(fChannel.size());
            }

            return fChannel.write(src);
        }
        catch (IOException e)
        {
            throw newProviderIOException(e);
        }
    }

    @Override
    public long position() throws ProviderException
    {
        try
        {
            return fChannel.position();
        }
        catch (IOException e)
        {
            throw newProviderIOException(e);
        }
    }

    @Override
    public void position(long newPosition) throws ProviderException
    {
        try
        {
            fChannel.position(newPosition);
        }
        catch (IOException e)
        {
            throw newProviderIOException(e);
        }
    }

    @Override
    public long size() throws ProviderException
    {
        try
        {
            return fChannel.size();
        }
        catch (IOException e)
        {
            throw newProviderIOException(e);
        }
    }

    @Override
    public void close() throws ProviderException
    {
        try
        {
            fChannel.close();
        }
        catch (IOException e)
        {
            throw newProviderIOException(e);
        }
        finally
        {
            // Runs whether close succeeded or threw. If the handler throws, its exception replaces
            // the wrapped IOException.
            fChannelClosedHandler.channelClosed();
        }
    }

    /**
     * Declared to return an exception but always throws it, so callers can write throw
     * newProviderIOException(e) and the compiler sees every catch branch end.
     */
    private ProviderException newProviderIOException(IOException e) throws ProviderIOException
    {
        throw new ProviderIOException(fStorageURI, e);
    }
}

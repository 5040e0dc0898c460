package com.mathworks.storage.provider;

/**
 * Interface for consumers of the close event from a channel.
 */
public interface ChannelClosedHandler
{
    /**
     * ProviderChannelAdapter calls this after every close attempt, including ones that fail.
     */
    public void channelClosed() throws ProviderException;
}

/*
 * Seekable byte channel contract for provider files. Reading, writing, positioning, sizing and
 * closing all report failure as ProviderException.
 */
package com.mathworks.storage.provider;

import java.nio.ByteBuffer;

/**
 * Interface mimicking SeekableByteChannel but throwing ProviderException instead of IOException.
 */
public interface ProviderChannel
{
    int read(ByteBuffer dest) throws ProviderException;
    int write(ByteBuffer src) throws ProviderException;
    long position() throws ProviderException;
    void position(long newPosition) throws ProviderException;
    long size() throws ProviderException;
    void close() throws ProviderException;
}

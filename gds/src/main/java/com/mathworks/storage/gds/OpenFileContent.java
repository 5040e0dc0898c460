package com.mathworks.storage.gds;

import java.nio.ByteBuffer;

/**
 * The content of a open file.
 * <p>
 * Provides way to write into and read from a cache of the open file content.
 * <p>
 */
public interface OpenFileContent {
    void write(ByteBuffer src, long writeOffset);

    int read(ByteBuffer dst, long readOffset);

    long getBytesCached();
}

package com.mathworks.storage.gds;

import java.nio.ByteBuffer;

/**
 * Caches nothing: writes are dropped, reads return 0 bytes and the cached size is always 0.
 */
public final class PassThroughOpenFileContent implements OpenFileContent {

    @Override
    public void write(ByteBuffer buffer, long offset) {
        // Do nothing.
    }

    @Override
    public int read(ByteBuffer buffer, long offset) {
        // Do nothing. Should protect against this, though.
        return 0;
    }

    @Override
    public long getBytesCached() {
        return 0;
    }
}

/*
 * Wraps a SeekableByteChannel so that every read, write, seek, size, truncate and isOpen call goes
 * straight to the wrapped channel, while close also runs an OnClose callback. The callback runs at
 * most once, however many times close is called, and it runs even when closing the wrapped channel
 * throws.
 */
package com.mathworks.storage.gds;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Wraps a channel and notifies the provided callback once when the channel is closed
 */
public final class CloseCallbackByteChannel implements SeekableByteChannel {
    private final SeekableByteChannel fChannel;
    private final OnClose fOnClose;
    /**
     * Starts true and is flipped to false by the first close, which is what limits the callback to
     * a single run.
     */
    private final AtomicBoolean fCallOnClose = new AtomicBoolean(true);

    public CloseCallbackByteChannel(SeekableByteChannel channel, OnClose onClose) {
        fChannel = channel;
        fOnClose = onClose;
    }

    @Override
    public int read(ByteBuffer dst) throws IOException {
        return fChannel.read(dst);
    }

    @Override
    public int write(ByteBuffer src) throws IOException {
        return fChannel.write(src);
    }

    @Override
    public long position() throws IOException {
        return fChannel.position();
    }

    @Override
    public SeekableByteChannel position(long newPosition) throws IOException {
        return fChannel.position(newPosition);
    }

    @Override
    public long size() throws IOException {
        return fChannel.size();
    }

    @Override
    public SeekableByteChannel truncate(long size) throws IOException {
        return fChannel.truncate(size);
    }

    @Override
    public boolean isOpen() {
        return fChannel.isOpen();
    }

    @Override
    public void close() throws IOException {
        try {
            fChannel.close();
        } finally {
            // Placed in finally so the owner still hears of the close when fChannel.close() throws
            // an IOException.
            callOnClose();
        }
    }

    private void callOnClose() {
        // getAndSet tests and clears the flag in one atomic step, so two threads closing at once
        // cannot both run the callback.
        if (fCallOnClose.getAndSet(false)) {
            fOnClose.closed();
        }
    }

    public interface OnClose {
        void closed();
    }
}

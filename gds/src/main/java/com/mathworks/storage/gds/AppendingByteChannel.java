/*
 * Wraps a SeekableByteChannel so that every write lands at the current end of the data. write,
 * read, position(long) and truncate all run under one lock, so another locked call cannot move the
 * position between write's seek to the end and the write itself. position(), size(), isOpen and
 * close go straight to the wrapped channel without taking the lock.
 */
package com.mathworks.storage.gds;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public final class AppendingByteChannel implements SeekableByteChannel{
    private final SeekableByteChannel fChannel;
    /**
     * Guards the position of the wrapped channel. Calls that change the position or depend on it
     * take this lock.
     */
    private final Lock fPositionLock = new ReentrantLock();
    
    public AppendingByteChannel(final SeekableByteChannel channel) {
        fChannel = channel;
    }
    
    @Override
    public int read(final ByteBuffer dst)  throws IOException {
        fPositionLock.lock();
        try {
            return fChannel.read(dst);
        } finally {
            fPositionLock.unlock();
        }
    }

    @Override
    public int write(final ByteBuffer src) throws IOException {
        fPositionLock.lock();
        try {
            // Example: size 10 and position 3, and a 4-byte buffer is written. The bytes go to
            // offsets 10 to 13, and the position is left at 14.
            return fChannel.position(fChannel.size()).write(src);
        } finally {
            fPositionLock.unlock();
        }
    }

    @Override
    public long position() throws IOException {
        return fChannel.position();
    }

    @Override
    public SeekableByteChannel position(final long newPosition)
            throws IOException {
        fPositionLock.lock();
        try {
            return fChannel.position(newPosition);
        } finally {
            fPositionLock.unlock();
        }
    }

    @Override
    public long size() throws IOException {
        return fChannel.size();
    }

    @Override
    public SeekableByteChannel truncate(final long size) throws IOException {
        fPositionLock.lock();
        try {
            return fChannel.truncate(size);
        } finally {
            fPositionLock.unlock();
        }
    }

    @Override
    public boolean isOpen() {
        return fChannel.isOpen();
    }

    @Override
    public void close() throws IOException {
        fChannel.close();
    }
}

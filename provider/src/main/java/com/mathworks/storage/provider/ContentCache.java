/*
 * Extends the URI-keyed cache of byte buffers with per-location size and modification info, and
 * with seekable channels for reading or writing the cached bytes. Info is an immutable pair of
 * size and last-modified time. getCachedInfo may return null when a location has no info.
 */
package com.mathworks.storage.provider;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Specialized cache for opaque binary data.
 */
public interface ContentCache extends Cache<ByteBuffer>
{
    public static class Info
    {
        private final long fSize;
        private final long fLastModified;

        public Info(long size, long lastModified)
        {
            fSize = size;
            fLastModified = lastModified;
        }

        public long getSize()
        {
            return fSize;
        }

        public long getLastModified()
        {
            return fLastModified;
        }
    }

    @Nullable
    Info getCachedInfo(@NotNull StorageURI location);

    @NotNull
    SeekableByteChannel getReadOnlyChannel(@NotNull StorageURI location) throws IOException;

    @NotNull
    SeekableByteChannel getChannel(@NotNull StorageURI location) throws IOException;
}

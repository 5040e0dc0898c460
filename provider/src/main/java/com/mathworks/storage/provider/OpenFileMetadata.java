package com.mathworks.storage.provider;

import java.util.concurrent.atomic.AtomicLong;

import org.jetbrains.annotations.NotNull;

/**
 * Models metadata about a file that has (optionally) been opened and a count of how many times that file has
 * been opened.
 */
public final class OpenFileMetadata
{
    private final AtomicLong fCount = new AtomicLong(0);
    private final FileMetadata fFileMetadata;

    public OpenFileMetadata(@NotNull FileMetadata fileMetadata)
    {
        fFileMetadata = fileMetadata;
    }

    @NotNull
    public FileMetadata getFileMetadata()
    {
        return fFileMetadata;
    }

    public void open()
    {
        fCount.incrementAndGet();
    }

    /**
     * Decrement the count of open readers and writers of this file.
     *
     * @return true if this file has been closed by all clients. false if this file is still being used.
     */
    public boolean close()
    {
        // True only on the call that brings the count from 1 to 0; any further calls go negative
        // and return false.
        return (0 == fCount.decrementAndGet());
    }
}

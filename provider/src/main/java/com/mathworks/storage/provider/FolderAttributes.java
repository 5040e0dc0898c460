package com.mathworks.storage.provider;

/**
 * Representation of common folder attributes.
 */
public interface FolderAttributes
{
    /**
     * Implemented by FolderMetadata; unlike FileAttributes it has no size.
     */
    long getLastModified();
    boolean isWritable();
}

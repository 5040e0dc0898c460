/*
 * Read-only view of a file's size, last-modified time and writability.
 */
package com.mathworks.storage.provider;

public interface FileAttributes
{
    long getSize();
    long getLastModified();
    boolean isWritable();
}

/*
 * Describes one file in a listing: its name, size, last-modified time in milliseconds and writable
 * flag, plus a free-form map of extra values. Name and writable flag are fixed. Size and time can
 * be changed in place, or copied with new values through the with methods. Equality and hashing
 * use only the four core fields, so extras never affect them.
 */
package com.mathworks.storage.provider;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Provider metadata for a file.
 */
public final class FileMetadata extends AbstractComparableFolderListEntry implements FileAttributes
{
    private final String fName;
    private long fSize;
    private long fLastModified;
    private final boolean fWritable;
    /**
     * Not copied by withSize or withSizeAndLastModified, and not compared in equals or hashCode.
     */
    private final Map<String, Object> fExtras = new HashMap<>();


    public FileMetadata(@NotNull String name, long size, @NotNull Date lastModified, boolean writable)
    {
        fName = name;
        fSize = size;
        // Stored as epoch milliseconds through Date.getTime.
        fLastModified = lastModified.getTime();
        fWritable = writable;
    }

    public FileMetadata(@NotNull String name, long size, long lastModified, boolean writable)
    {
        fName = name;
        fSize = size;
        fLastModified = lastModified;
        fWritable = writable;
    }

    /**
     * Creates a new FileMetadata instance with identical properties as this instance, but with the size set to the given
     * value.
     *
     * @param size new size in bytes.
     * @return new FileMetadata instance.
     */
    public FileMetadata withSize(long size) { return new FileMetadata(fName, size, fLastModified, fWritable); }

    /**
     * Builds a fresh instance, so extras put on this one are not carried over.
     */
    public FileMetadata withSizeAndLastModified(long size, Date lastModified)
    {
        return new FileMetadata(fName, size, lastModified, fWritable);
    }

    @Override
    public String getName()
    {
        return fName;
    }

    @Override
    public boolean isFolder()
    {
        // Always false, so in compareTo a file sorts before any folder.
        return false;
    }

    @Override
    public long getSize()
    {
        return fSize;
    }

    @Override
    public long getLastModified()
    {
        return fLastModified;
    }

    /**
     * Size feeds hashCode, so changing it while this object is a HashSet member or HashMap key
     * leaves it under a stale hash.
     */
    public void setSize(long size)
    {
        fSize = size;
    }

    public void setLastModified(long lastModified)
    {
        fLastModified = lastModified;
    }

    @Override
    public boolean isWritable()
    {
        return fWritable;
    }

    public void putExtra(String key, Object value)
    {
        fExtras.put(key, value);
    }

    public Object getExtra(String key)
    {
        return fExtras.get(key);
    }

    @Override
    public boolean equals(final Object that)
    {
        if (this == that) return true;
        if (that == null || getClass() != that.getClass()) return false;

        final FileMetadata other = (FileMetadata) that;

        if (fLastModified != other.fLastModified) return false;
        if (fSize != other.fSize) return false;
        if (fWritable != other.fWritable) return false;
        if (!fName.equals(other.fName)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = fName.hashCode();
        // Folds the 64-bit size into 32 bits by xoring its high and low halves. For example, size
        // 2^32+1 gives (2^32+1) ^ 1 = 2^32, which casts to int 0.
        result = 31 * result + (int)(fSize ^ (fSize >>> 32));
        result = 31 * result + (int)(fLastModified ^ (fLastModified >>> 32));
        result = 31 * result + (fWritable ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer("FileMetadata{");
        sb.append("fName='").append(fName).append('\'');
        sb.append(", fSize=").append(fSize);
        sb.append(", fLastModified=").append(fLastModified);
        sb.append(", fWritable=").append(fWritable);
        sb.append('}');
        return sb.toString();
    }
}

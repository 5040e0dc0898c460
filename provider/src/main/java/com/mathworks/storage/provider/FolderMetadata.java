/*
 * Describes one folder in a listing: its name, last-modified time in milliseconds, writable flag
 * and a map of extra values. Only the time can change in place. withLastModified instead makes a
 * copy with a new time and the same extras. Equality and hashing compare name, time and writable
 * flag, ignoring extras.
 */
package com.mathworks.storage.provider;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Metadata representation for a folder.
 */
public final class FolderMetadata extends AbstractComparableFolderListEntry implements FolderAttributes
{
    private final String fName;
    private long fLastModified;
    private final boolean fWritable;
    private final Map<String, Object> fExtras = new HashMap<>();

    public FolderMetadata(@NotNull String name, @NotNull Date lastModified, boolean writable)
    {
        fName = name;
        fLastModified = lastModified.getTime();
        fWritable = writable;
    }

    /**
     * Keeps the name, writable flag and extras, with the given time.
     */
    public FolderMetadata withLastModified(long lastModified)
    {
        // Passes through a Date, whose getTime returns the same millisecond value, so the copy
        // holds exactly lastModified.
        FolderMetadata copy = new FolderMetadata(fName, new Date(lastModified), fWritable);
        // Copies the entries into the copy's own map, so later puts on either object do not show
        // in the other. The value objects themselves are shared.
        copy.fExtras.putAll(fExtras);
        return copy;
    }

    @Override
    public String getName()
    {
        return fName;
    }

    @Override
    public boolean isFolder()
    {
        // Always true, so in compareTo a folder sorts after any file.
        return true;
    }

    @Override
    public long getLastModified()
    {
        return fLastModified;
    }

    /**
     * Time feeds hashCode, so changing it while this object is a HashSet member or HashMap key
     * leaves it under a stale hash.
     */
    public void setLastModified(long lastModified)
    {
        fLastModified = lastModified;
    }

    @Override
    public boolean isWritable()
    {
        return fWritable;
    }

    public Object getExtra(String key)
    {
        return fExtras.get(key);
    }

    public void putExtra(String key, Object value)
    {
        fExtras.put(key, value);
    }

    @Override
    public boolean equals(final Object that)
    {
        if (this == that) return true;
        if (that == null || getClass() != that.getClass()) return false;

        final FolderMetadata other = (FolderMetadata) that;

        if (fLastModified != other.fLastModified) return false;
        if (fWritable != other.fWritable) return false;
        if (!fName.equals(other.fName)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = fName.hashCode();
        // Folds the 64-bit time into 32 bits by xoring its high and low halves.
        result = 31 * result + (int)(fLastModified ^ (fLastModified >>> 32));
        result = 31 * result + (fWritable ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer("FolderMetadata{");
        sb.append("fName='").append(fName).append('\'');
        sb.append(", fLastModified=").append(fLastModified);
        sb.append(", fWritable=").append(fWritable);
        sb.append('}');
        return sb.toString();
    }
}

package com.mathworks.storage.provider;

/**
 * An entry in a folder listing.
 */
public interface FolderListEntry extends Comparable<FolderListEntry>
{
    /**
     * Must not be null: AbstractComparableFolderListEntry compares names with String.compareTo.
     */
    String getName();
    boolean isFolder();
}

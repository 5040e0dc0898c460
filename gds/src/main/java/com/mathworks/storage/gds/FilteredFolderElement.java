package com.mathworks.storage.gds;

/**
 * Implementations may keep state between calls, as FilterWhenInitiallyEmptyFolderFilter does.
 */
public interface FilteredFolderElement
{
    /**
     * @return Name of the folder which should be filtered if it is part of a folder.
     */
    public String getNameOfFolderToFilter();

    /**
     * This determines whether this folder should be filtered.
     *
     * @return True if this folder should be filtered, otherwise false.
     */
    public boolean shouldBeFiltered(final FolderMetadataAccess folderMetadataAccess, final Location location);
}

package com.mathworks.storage.gds;

import com.mathworks.storage.provider.Folder;
import com.mathworks.storage.provider.ProviderException;

/**
 *
 * Filters the folder while it is empty, until it has been seen with content at some point.
 *
 */
public class FilterWhenInitiallyEmptyFolderFilter implements FilteredFolderElement
{
    private final Location fLocation;
    /**
     * Once this is true it stays true, because the assignment below runs only while it is false.
     */
    boolean fHadSomeContentAtSomePoint=false;

    /**
     * @param location location of folder which is subject to filtering.
     */
    public FilterWhenInitiallyEmptyFolderFilter(Location location)
    {
        fLocation = location;
    }


    public String getNameOfFolderToFilter()
    {
        return fLocation.getName();
    }

    public boolean shouldBeFiltered(final FolderMetadataAccess folderMetadataAccess, final Location location)
    {
        try
        {
            //if it is the folder in question, and it has no content, we filter it, if it has content we don't,
            //we just leave it alone, not filter it.
            //if it is not the folder in question we just say false, we shouldn't filter it so we leave it alone.
            if (location.getStorageURI().getPath().equals(fLocation.getStorageURI().getPath()))
            {
                if (fHadSomeContentAtSomePoint)
                {
                    return false;
                }

                // An empty folder stays hidden on every call until it is first seen with content.
                // After that it is never hidden again.
                final Folder folder = folderMetadataAccess.get(location);
                fHadSomeContentAtSomePoint = !folder.isEmpty();
                return folder.isEmpty();
            }
        }
        catch (ProviderException e)
        {
            // A provider error leaves the folder visible and the flag unchanged.
            return false;
        }
        return false;
    }
}

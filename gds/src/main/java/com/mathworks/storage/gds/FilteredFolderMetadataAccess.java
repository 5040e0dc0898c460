package com.mathworks.storage.gds;

import com.mathworks.storage.provider.Folder;
import com.mathworks.storage.provider.ProviderException;
import com.mathworks.storage.provider.ResourceNotFoundException;
import com.mathworks.storage.provider.StorageURI;

import java.util.ArrayList;

/**
 * A {@link FilteredFolderMetadataAccess} hides elements from a {@link Folder} while delegating all other
 * method invocations to a parent {@link FolderMetadataAccess}.
 *
 */
public final class FilteredFolderMetadataAccess extends AbstractFolderMetadataAccessDecorator
{
    /**
     * Stored as given, so later changes to the caller's list change the filtering.
     */
    private ArrayList<FilteredFolderElement> fFiltered;
    /**
     * Filters are given the unfiltered parent, so a filter still sees folders that this class
     * hides.
     */
    private FolderMetadataAccess fParentAccess;

    /**
     * Creates a new {@link FilteredFolderMetadataAccess}
     *
     * @param parent           The {@link FolderMetadataAccess} implementation which all queries should be delegated to.
     * @param filteredElements The filters deciding which folders are hidden.
     */
    public FilteredFolderMetadataAccess(final FolderMetadataAccess parent, final ArrayList<FilteredFolderElement> filteredElements)
    {
        super(parent);
        fParentAccess = parent;
        fFiltered = filteredElements;
    }

    /**
     * Retrieves and returns the {@link Folder} associated with {@code location} with filtered elements removed;
     * throws a {@link ResourceNotFoundException} if there is no folder at the {@code location} or if {@code location}
     * has been filtered.
     *
     * @param location The {@link Location} of the {@link Folder}.
     * @return A filtered version of the {@link Folder} corresponding to the specified {@code location}.
     * @throws com.mathworks.storage.provider.ProviderException If an IO error occurs querying folder data.
     */
    @Override
    public Folder get(final Location location) throws ProviderException
    {
        // throw a resource not found exception if this location should be filtered
        // or return the filtered folder otherwise
        if(shouldBeFiltered(location))
        {
            // A filtered location is reported exactly like a folder that does not exist.
            throw new ResourceNotFoundException(location.getStorageURI());
        }
        return getAfterFiltering(location);
    }

    /**
     * Retrieves and returns the {@link Folder} associated with {@code location} with filtered elements removed;
     * returns {@code null} if {@code location} has been filtered or an error occurs.
     *
     * @param location The {@link Location} of the Folder.
     * @return Possibly {@code null} filtered {@link Folder}
     */
    @Override
    public Folder getIfPresent(final Location location)
    {
        // return null if we should filter this, but if it's a valid location that has not been filtered, return
        // the filtered folder for it
        if (shouldBeFiltered(location))
        {
            // A filtered location gives the same null as an absent one.
            return null;
        }

        try
        {
            return getAfterFiltering(location);
        }
        catch (ProviderException pe)
        {
            // Any provider error is also reported as null.
            return null;
        }
    }

    /**
     * This evaluates the filters registered on this {@link FilteredFolderMetadataAccess} against the {@code location}
     * to see if they should be filtered. If any filter should filter this location then we return true.
     */
    private boolean shouldBeFiltered(final Location location)
    {
        // The first filter that returns true wins, and later filters are not asked. This matters
        // because filters may change their own state when asked. An empty filter list filters
        // nothing.
        boolean shouldFilter = false;
        for(FilteredFolderElement filteredFolderElement : fFiltered)
        {
            shouldFilter = filteredFolderElement.shouldBeFiltered(fParentAccess, location);
            if(shouldFilter)
            {
                break;
            }
        }
        return shouldFilter;
    }

    /**
     * Returns a copy of the {@link Folder} associated with {@code location} and removes each of the child folders
     * that should be filtered. A copy is returned so that the internal Folder object is not modified.
     *
     * @param location The location whose folder is retrieved.
     * @return the copy of the folder located at {@code location} with filtered elements removed.
     * @throws ProviderException
     */
    private Folder getAfterFiltering(final Location location) throws ProviderException
    {
        // Get the folder, remove any folders that need to be filtered from it.
        final Folder folder = new Folder(super.get(location));

        // Each filter is asked only about the child folder that carries its name, and only if that
        // child is present. When two filters name the same folder and the first removes it, the
        // second is not asked.
        for(FilteredFolderElement filteredFolderElement : fFiltered)
        {
            String folderName = filteredFolderElement.getNameOfFolderToFilter();
            if(folder.hasFolder(folderName))
            {
                // The child location is built from the parent URI plus the name, in the same way
                // FolderCache builds child locations.
                StorageURI uri = new StorageURI(location.getStorageURI(), folderName);
                DirectLocation examineLocation = new DirectLocation(uri);
                boolean shouldFilter = filteredFolderElement.shouldBeFiltered(fParentAccess, examineLocation);
                if(shouldFilter)
                {
                    folder.removeFolder(folderName);
                }
            }
        }
        return folder;
    }
}

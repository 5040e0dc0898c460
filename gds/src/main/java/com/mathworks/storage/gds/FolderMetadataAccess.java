package com.mathworks.storage.gds;

import com.mathworks.storage.provider.Folder;
import com.mathworks.storage.provider.ProviderException;

/**
 * Provides mechanisms to access folder metadata.
 */
public interface FolderMetadataAccess
{
    /**
     * Retrieves and returns the {@link Folder} associated with {@code location}
     * from the cache, or loads it if it was never cached. The {@link Folder}
     * returned by this method should be treated as having a read-only view of
     * the metadata. This method does not return {@code null}, it throws
     * an exception instead.
     *
     * @param location the resources {@link Folder} to look for
     * @return the {@link Folder}
     * @throws com.mathworks.storage.provider.ProviderException if an IO error occurs querying folder metadata
     */
    Folder get(Location location) throws ProviderException;

    /**
     * Retrieves and returns the {@link Folder} from the cache associated with {@code location},
     * or {@code null} if it is not in the cache.
     * The {@link Folder} returned by this method should be treated as having a read-only view
     * of the metadata.
     *
     * @param location the resources {@link Folder} to look for
     * @return possibly {@code null}
     */
    Folder getIfPresent(Location location);

}

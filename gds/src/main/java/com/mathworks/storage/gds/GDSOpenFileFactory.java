/*
 * Declares the factory contract for building a GDSOpenFile from a location, content cache and
 * metadata, with flags for parallel reads, creation and truncation.
 */
package com.mathworks.storage.gds;

import com.mathworks.storage.provider.FileMetadata;
import com.mathworks.storage.provider.ProviderException;

public interface GDSOpenFileFactory {
    /**
     * The truncate flag is passed on as truncateAndUpdateRemoteNow.
     */
    GDSOpenFile build(Location location, OpenFileContentCache cache, FileMetadata fileMetadata, boolean parallelRead, boolean create, boolean truncate) throws ProviderException;
}

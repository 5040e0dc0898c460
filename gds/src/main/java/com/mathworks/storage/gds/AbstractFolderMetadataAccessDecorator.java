/*
 * Base for FolderMetadataAccess decorators. Both get and getIfPresent pass the location unchanged
 * to the instance given to the constructor, so a subclass overrides only the lookups it alters.
 */
package com.mathworks.storage.gds;

import com.mathworks.storage.provider.Folder;
import com.mathworks.storage.provider.ProviderException;

abstract class AbstractFolderMetadataAccessDecorator implements FolderMetadataAccess {
    private final FolderMetadataAccess fFolderMetadataAccess;
    
    public AbstractFolderMetadataAccessDecorator(final FolderMetadataAccess folderMetadataAccess) {
        fFolderMetadataAccess = folderMetadataAccess;
    }
    
    public Folder get(final Location location) throws ProviderException {
        return fFolderMetadataAccess.get(location);
    }
    
    public Folder getIfPresent(final Location location) {
        return fFolderMetadataAccess.getIfPresent(location);
    }
}

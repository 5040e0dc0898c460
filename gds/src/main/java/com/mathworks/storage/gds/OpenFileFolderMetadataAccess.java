/*
 * Wraps another FolderMetadataAccess and adds the files an OpenFileStore reports as open to each
 * folder it returns.
 */
package com.mathworks.storage.gds;

import com.mathworks.storage.provider.FileMetadata;
import com.mathworks.storage.provider.Folder;
import com.mathworks.storage.provider.ProviderException;

import java.util.HashSet;
import java.util.Set;

/**
 * Decorates folder listings with the files that are currently open in them.
 */
public final class OpenFileFolderMetadataAccess extends AbstractFolderMetadataAccessDecorator {

    private final OpenFileStore fOpenFileStore;

    public OpenFileFolderMetadataAccess(final FolderMetadataAccess decorate, final OpenFileStore openFileStore) {
        super(decorate);
        fOpenFileStore = openFileStore;
    }

    @Override
    public Folder get(final Location location) throws ProviderException {
        // The overlay goes onto a new Folder built from the delegate's result, not onto that
        // result itself.
        return overlayOpenFiles(location, new Folder(super.get(location)));
    }

    @Override
    public Folder getIfPresent(final Location location) {
        final Folder folder = super.getIfPresent(location);
        if (folder == null) {
            // Null means not cached; it is returned as is, with no overlay.
            return folder;
        }
        return overlayOpenFiles(location, new Folder(folder));
    }

    private Folder overlayOpenFiles(final Location location, final Folder folder) {
        Set<FileMetadata> openFiles = new HashSet<FileMetadata>();
        try {
            // If the store throws, the listing is returned without open files after the stack
            // trace is printed.
            openFiles = fOpenFileStore.getFilesInFolder(location);
        } catch (final ProviderException e) {
            e.printStackTrace();
        }
        if (openFiles.isEmpty()) {
            return folder;
        }
        for (final FileMetadata of : openFiles) {
            folder.addFile(of);
        }
        return folder;
    }
}

package com.mathworks.storage.gds;

import com.mathworks.storage.provider.FileMetadata;
import com.mathworks.storage.provider.Folder;
import com.mathworks.storage.provider.FolderMetadata;
import com.mathworks.storage.provider.ProviderException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Wrapper for the {@link FolderMetadataAccess} implementation which, in a folder access, will strip
 * metadata for any data marked as pending deletion.
 *
 * This implementation will remove any file or folder which is marked as pending deletion (from the
 * immediate children metadata of a folder).
 *
 */
public final class PendingDeletionFolderMetadataAccess extends AbstractFolderMetadataAccessDecorator {

    private final PendingDeletionStore fPendingDeletionStore;

    public PendingDeletionFolderMetadataAccess(FolderMetadataAccess access,
            PendingDeletionStore pendingDeletionStore) {
        super(access);
        this.fPendingDeletionStore = pendingDeletionStore;
    }

    @Override
    public Folder get(Location location) throws ProviderException {
        return stripFolderOfPendingDeletions(location, new Folder(super.get(location)));
    }

    @Override
    public Folder getIfPresent(Location location) {
        // A missing folder comes back as null without checking for pending deletions.
        Folder folder = super.getIfPresent(location);
        if (folder == null) {
            return folder;
        }
        return stripFolderOfPendingDeletions(location, new Folder(folder));
    }

    /**
     * This method removes any files/folders which are immediate children of the provided location
     * and are marked as pending deletion.  It also updates the lastModified timestamps of this
     * folder and of child folders which have pending deletions.
     *
     * Let's say the user in MATLAB requests a top level folder of
     * gdsf:///matlab/projects/MyProjectName
     *
     * If the folder /gdsf:///matlab/projects/MyProjectName/foo is marked as pending deletion, we
     * want to remove it from the top level folder, but we also want to change the lastModified
     * timestamp of /gdsf:///matlab/projects/MyProjectName.
     *
     * @param location The absolute filesystem location
     * @param folder The FolderMetadata for the requested location
     * @return The updated Folder Metadata without any files/folders marked as pending deletion.
     */
    private Folder stripFolderOfPendingDeletions(Location location, Folder folder) {
        ConcurrentHashMap<Location, Long> pendingDeletionTimestamps = fPendingDeletionStore
                .getPendingDeletionTimestamps();

        // A location has a timestamp when it, a child or a grandchild is pending deletion. Folders
        // without one are returned unchanged.
        Long timestamp = pendingDeletionTimestamps.get(location);
        boolean thisFolderHasPendingDeletions = timestamp != null;
        if (!thisFolderHasPendingDeletions) {
            return folder;
        } else {
            // Update the lastModified timestamp
            FolderMetadata folderMetadata = folder.getMetaData();
            // The folder's last-modified time becomes the deletion time, so clients see it as
            // changed.
            FolderMetadata modifiedMetadata = folderMetadata.withLastModified(timestamp);
            Folder modifiedFolder = new Folder(folder, modifiedMetadata);

            // Remove any files or folders which are immediate children and marked as pending
            // deletion.
            List<Location> pendingDeletionsDirectlyUnderThisFolder = fPendingDeletionStore
                    .getPendingDeletionsDirectlyUnder(location);

            // Only names are kept, so a file and a folder with the same name here are both
            // removed.
            List<String> files = new ArrayList<String>();

            for (Location child : pendingDeletionsDirectlyUnderThisFolder) {
                files.add(child.getName());
            }

            removeFilesPendingDeletionFromFolder(modifiedFolder, files);
            Map<String, FolderMetadata> results = removeFoldersPendingDeletionFromFolder(
                    modifiedFolder, location, files, pendingDeletionTimestamps);

            updateLastModifiedTimestamps(modifiedFolder, results);
            return modifiedFolder;
        }
    }

    /**
     * Removes child folders that are pending deletion. It also records a copy of each child,
     * stamped with that location's own deletion time, whose path exactly matches a timestamped location. Paths are
     * built as parent path + "/" + name, for example "/a" and "b" give "/a/b". The cost is child
     * folders times timestamped locations.
     */
    private Map<String, FolderMetadata> removeFoldersPendingDeletionFromFolder(Folder folder,
            Location parent, List<String> namesPendingDeletion,
            ConcurrentHashMap<Location, Long> pendingDeletionTimestamps) {
        Map<String, FolderMetadata> foldersWithReplacedMetadata = new HashMap<>();
        for (FolderMetadata meta : folder.getFolders()) {
            String name = meta.getName();

            boolean directlyBelowMarkedForDeletion = namesPendingDeletion
                    .contains(name);

            if (directlyBelowMarkedForDeletion) {
                folder.removeFolder(name);
            }

            String filesystemLocation = parent.getResource().getPath();

            String possibleParentPath = filesystemLocation + "/" + name;
            for (Map.Entry<Location, Long> pendingDeletion : pendingDeletionTimestamps.entrySet()) {
                String pendingDeletionPath = pendingDeletion.getKey()
                        .getResource().getPath();

                if (pendingDeletionPath.equals(possibleParentPath)) {
                    foldersWithReplacedMetadata.put(name, meta.withLastModified(pendingDeletion.getValue()));
                }
            }
        }
        return foldersWithReplacedMetadata;
    }

    private void removeFilesPendingDeletionFromFolder(Folder folder,
            List<String> namesPendingDeletion) {
        // Strip files which have a pending deletion directly under this folder.
        for (FileMetadata meta : folder.getFiles()) {
            String name = meta.getName();
            boolean directlyBelowMarkedForDeletion = namesPendingDeletion
                    .contains(name);

            if (directlyBelowMarkedForDeletion) {
                folder.removeFile(name);
            }
        }
    }

    private void updateLastModifiedTimestamps(Folder folder,
            Map<String, FolderMetadata> foldersWithReplacedMetadata) {
        for (String key : foldersWithReplacedMetadata.keySet()) {
            List<String> names = new ArrayList<String>();
            for (FolderMetadata meta : folder.getFolders()) {
                names.add(meta.getName());
            }
            // The folder may have already been removed.
            if (!names.contains(key)) {
                continue;
            }
            // Done as remove then add because entries are replaced by name.
            folder.removeFolder(key);
            folder.addFolder(foldersWithReplacedMetadata.get(key));
        }
    }
}

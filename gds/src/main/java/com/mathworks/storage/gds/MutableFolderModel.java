package com.mathworks.storage.gds;

import com.mathworks.storage.provider.FileMetadata;

/**
 * A {@link FolderMetadataAccess} whose folder model can be updated.
 */
public interface MutableFolderModel extends FolderMetadataAccess {

    /**
     * Adds a {@code FileMetadata} object to the parent folder (if one is present).
     */
    void addFile(Location child);

    /**
     * Adds a {@code Folder} entry for the {@code Location} and adds it to its parent folder (if one is present).
     */
    void addFolder(Location child);

    /**
     * Adds or replaces the file entry in the parent listing.
     */
    void addFile(Location child, FileMetadata metadata);

    void removeFile(Location child);

    void removeFolder(Location child);

    /**
     * Chooses between removing a folder and removing a file for the location.
     */
    void removeFileOrFolder(Location child);

    /**
     * The callback receives the URI of each removed subfolder.
     */
    void recursiveRemoveFolder(Location child, FireFolderCallback callback);

    void moveFile(Location from, Location to);

    void moveFolder(Location from, Location to);

}

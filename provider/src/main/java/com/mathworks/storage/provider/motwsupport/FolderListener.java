package com.mathworks.storage.provider.motwsupport;

import com.mathworks.storage.provider.StorageURI;

import java.util.EventListener;

/**
 * Provides support for listening to folder creation/deletion events.
 */
public interface FolderListener extends EventListener {

    /**
     * This method is called following the successful creation of a folder.
     *
     * @param path - The path of the folder that was created
     */
    void folderCreated(StorageURI path);

    /**
     * This method is called following the successful deletion of a folder.
     *
     * @param path - The path of the folder that was deleted
     */
    void folderRemoved(StorageURI path);
}

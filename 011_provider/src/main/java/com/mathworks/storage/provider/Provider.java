package com.mathworks.storage.provider;

/**
 * Every operation addresses storage by StorageURI and reports failures as the checked
 * ProviderException.
 */
public interface Provider {
    boolean fileExists(StorageURI uri) throws ProviderException;

    boolean folderExists(StorageURI uri) throws ProviderException;

    void createFile(StorageURI uri) throws ProviderException;

    void createFolder(StorageURI uri) throws ProviderException;

    void removeFile(StorageURI uri) throws ProviderException;

    void removeFolder(StorageURI uri) throws ProviderException;

    FileAttributes getFileAttributes(StorageURI uri) throws ProviderException;

    FolderAttributes getFolderAttributes(StorageURI uri) throws ProviderException;

    /**
     * The read, write and truncate flags are passed separately; getReadOnlyChannel is the
     * read-only form.
     */
    ProviderChannel getChannel(StorageURI uri, boolean read, boolean write, boolean truncate) throws ProviderException;

    ProviderChannel getReadOnlyChannel(StorageURI uri) throws ProviderException;

    void moveFile(StorageURI source, StorageURI destination, boolean overwrite) throws ProviderException;

    /**
     * mergeDestination is the folder counterpart of moveFile's overwrite flag.
     */
    void moveFolder(StorageURI source, StorageURI destination, boolean mergeDestination) throws ProviderException;

    FolderListEntry[] listFolder(StorageURI uri) throws ProviderException;
}

package com.mathworks.storage.provider;

import java.util.HashMap;

import org.jetbrains.annotations.NotNull;

/**
 * Interface representing a hierarchical file system which can be accessed with standard POSIX filesystem calls.
 * This interface is being used to abstract multiple backends that may not, in all cases, be simple local filesystems.
 */
public interface Provider
{
    /**
     * Checks for the existence of a file.
     *
     * @param location location to check for existence.
     * @return true iff a file exists at the given location.
     */
    boolean fileExists(@NotNull StorageURI location) throws ProviderException;
    /**
     * Folder counterpart of fileExists; same contract, applied to folders.
     */
    boolean folderExists(@NotNull StorageURI location) throws ProviderException;

    /**
     * Attempts to create a file at the given location.
     *
     * @param location location where the file will be created.
     */
    void createFile(@NotNull StorageURI location) throws ProviderException;

    /**
     * Attempts to create a folder at the given location.
     *
     * @param location location where the folder will be created.
     */
    void createFolder(@NotNull StorageURI location) throws ProviderException;

    /**
     * Attempts to remove the file specified by the given location.
     *
     * @param location file to remove.
     */
    void removeFile(@NotNull StorageURI location) throws ProviderException;

    /**
     * Attempts to remove the specified folder, if it is empty.
     *
     * @param location folder to remove.
     */
    void removeFolder(@NotNull StorageURI location) throws ProviderException;

    /**
     * Gets attributes for a file specified by the given URI.
     *
     * @param location URI of file to check.
     * @return metadata for file, or throws an exception if the file doesn't exist.
     */
    @NotNull
    FileAttributes getFileAttributes(@NotNull StorageURI location) throws ProviderException;

    /**
     * Gets attributes for a folder specified by the given URI.
     *
     * @param location URI of folder to check.
     * @return metadata for folder, or throws an exception if the folder doesn't exist.
     */
    @NotNull
    FolderAttributes getFolderAttributes(@NotNull StorageURI location) throws ProviderException;

    /**
     * Sets the last modified metadata for the file specified by the given location.
     *
     * @param location     file to update.
     * @param lastModified new last modified metadata.
     */
    void setLastModified(@NotNull StorageURI location, long lastModified) throws ProviderException;

    /**
     * Opens a channel for the file specified by the given location.
     *
     * @param location     file to open a channel for.
     * The three flags are read by position as (create, truncate, append); getReadOnlyChannel is
     * the read-only form.
     * @return an object representing a a channel for the given file.
     */
    @NotNull
    ProviderChannel getChannel(@NotNull StorageURI location,
                               boolean create,
                               boolean truncate,
                               boolean append) throws ProviderException;

    /**
     * Opens a channel for reading only; AbstractProvider throws UnsupportedOperation unless a
     * subclass overrides this.
     */
    @NotNull
    ProviderChannel getReadOnlyChannel(@NotNull StorageURI location) throws ProviderException;

    /**
     * Moves/renames a file.
     *
     * @param sourceLocation source URI of file to be moved.
     * @param destLocation   destination URI for file to be moved.
     * @param overwrite true iff the destination file should be overwritten, if one already exists at that location.
     */
    void moveFile(@NotNull StorageURI sourceLocation, @NotNull StorageURI destLocation,
                  boolean overwrite) throws ProviderException;

    /**
     * Moves/renames a folder.
     *
     * @param sourceLocation source URI of folder to be moved.
     * @param destLocation   destination URI for folder to be moved.
     * @param overwrite true iff the destination folder should be overwritten, if one already exists at that location.
     */
    void moveFolder(@NotNull StorageURI sourceLocation, @NotNull StorageURI destLocation,
                    boolean overwrite) throws ProviderException;

    /**
     * Returns the entries directly inside the given folder. Entries built on
     * AbstractComparableFolderListEntry sort files first, then by case-sensitive name, so
     * Arrays.sort yields that order.
     */
    @NotNull
    FolderListEntry[] listFolder(@NotNull StorageURI folderLocation) throws ProviderException;

    /**
     * Publish provider events to a root native publisher.
     *
     * @param location       location of resource to begin watching.
     * @param eventPublisher publisher to listen on.
     */
    void publishEventsFor(@NotNull StorageURI location, @NotNull EventPublisher eventPublisher) throws ProviderException;

    /**
     * Stop publishing provider events to a root native publisher.
     *
     * @param location resource to stop watching.
     */
    void stopPublishingEventsFor(@NotNull StorageURI location) throws ProviderException;

    /**
     * Cleans up any resources that may be associated with this provider.
     */
    void dispose();

    /**
     * Applies settings given by name, e.g. from the mount options.
     */
    void configure(@NotNull HashMap<String, String> settings);

    /**
     * Removes a folder and everything inside it.
     */
    void removeFolderRecursively(@NotNull StorageURI location) throws ProviderException;

    /**
     * @return true iff this provider supports the given feature.
     */
    boolean hasFeature(@NotNull ExtendedFeature feature);

    @NotNull
    ExtendedAttributes getExtendedAttributes(@NotNull StorageURI location) throws ProviderException;

    @NotNull
    ProviderStorageInfo getProviderStorageInfo(@NotNull StorageURI location) throws ProviderException;
}

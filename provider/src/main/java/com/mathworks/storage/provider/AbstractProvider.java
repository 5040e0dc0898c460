/*
 * Gives Provider a complete default: each operation that takes a location rejects the call, while
 * configure, hasFeature and dispose return quietly. A subclass overrides only the operations it
 * can carry out, and every other call fails with the same error code, so a caller sees one kind of
 * failure for anything not supported. No state is held, and the methods do not call each other, so
 * overriding one never changes what another does.
 */
package com.mathworks.storage.provider;

import static com.mathworks.storage.provider.ProviderErrorCode.UnsupportedOperation;

import java.util.HashMap;

import org.jetbrains.annotations.NotNull;

/**
 * Base for providers that support only some operations. Every method here except configure,
 * hasFeature and dispose throws a ProviderException with code UnsupportedOperation, so a subclass
 * overrides just what it supports. The exception carries the location passed in.
 */
public abstract class AbstractProvider implements Provider
{
    /**
     * Throwing instead of returning false keeps an unsupported check from reading as an absent
     * file; folderExists works the same way.
     */
    @Override
    public boolean fileExists(@NotNull StorageURI location) throws ProviderException { throw new ProviderException(UnsupportedOperation, location); }

    @Override
    public boolean folderExists(@NotNull StorageURI location) throws ProviderException { throw new ProviderException(UnsupportedOperation, location); }

    /**
     * createFile and createFolder make nothing before throwing, so a failed call leaves storage
     * unchanged.
     */
    @Override
    public void createFile(@NotNull StorageURI location) throws ProviderException { throw new ProviderException(UnsupportedOperation, location); }

    @Override
    public void createFolder(@NotNull StorageURI location) throws ProviderException { throw new ProviderException(UnsupportedOperation, location); }

    @Override
    public void removeFile(@NotNull StorageURI location) throws ProviderException { throw new ProviderException(UnsupportedOperation, location); }

    @Override
    public void removeFolder(@NotNull StorageURI location) throws ProviderException { throw new ProviderException(UnsupportedOperation, location); }

    @NotNull
    @Override
    public FileAttributes getFileAttributes(@NotNull StorageURI location) throws ProviderException {
        throw new ProviderException(UnsupportedOperation, location);
    }

    @NotNull
    @Override
    public FolderAttributes getFolderAttributes(@NotNull StorageURI location) throws ProviderException {
        throw new ProviderException(UnsupportedOperation, location);
    }

    /**
     * The create, truncate and append flags are never examined, so every combination throws, even
     * one that would only read.
     */
    @NotNull
    @Override
    public ProviderChannel getChannel(@NotNull StorageURI location, boolean create, boolean truncate,
                                      boolean append) throws ProviderException {
        throw new ProviderException(UnsupportedOperation, location);
    }

    @NotNull
    @Override
    public ProviderChannel getReadOnlyChannel(@NotNull StorageURI location) throws ProviderException {
        throw new ProviderException(UnsupportedOperation, location);
    }

    @Override
    public void moveFile(@NotNull StorageURI fromLocation, @NotNull StorageURI toLocation,
                         boolean overwrite) throws ProviderException {
        // Reports the source location, not the destination, as does moveFolder.
        throw new ProviderException(UnsupportedOperation, fromLocation);
    }

    @Override
    public void moveFolder(@NotNull StorageURI fromLocation, @NotNull StorageURI toLocation,
                           boolean overwrite) throws ProviderException {
        throw new ProviderException(UnsupportedOperation, fromLocation);
    }

    /**
     * Throws rather than returning an empty array, so an unsupported listing is not mistaken for
     * an empty folder.
     */
    @NotNull
    @Override
    public FolderListEntry[] listFolder(@NotNull StorageURI folderLocation) throws ProviderException {
        throw new ProviderException(UnsupportedOperation, folderLocation);
    }

    /**
     * The epochMillis value is ignored; nothing is changed before the exception.
     */
    @Override
    public void setLastModified(@NotNull StorageURI location, long epochMillis) throws ProviderException {
        throw new ProviderException(UnsupportedOperation, location);
    }

    /**
     * The publisher is neither stored nor called, so it receives no events from this default.
     */
    @Override
    public void publishEventsFor(@NotNull StorageURI location, @NotNull EventPublisher publisher) throws ProviderException {
        throw new ProviderException(UnsupportedOperation, location);
    }

    /**
     * Throws even when publishEventsFor was never called for this location.
     */
    @Override
    public void stopPublishingEventsFor(@NotNull StorageURI location) throws ProviderException {
        throw new ProviderException(UnsupportedOperation, location);
    }

    /**
     * Settings this provider doesn't know are ignored.
     */
    @Override
    public void configure(@NotNull HashMap<String, String> settings) {
        // default implementation knows no settings
    }

    /**
     * Not built from removeFile and removeFolder, so a subclass that overrides those two still
     * gets this exception until it overrides this method as well.
     */
    @Override
    public void removeFolderRecursively(@NotNull StorageURI location) throws ProviderException {
        throw new ProviderException(UnsupportedOperation, location);
    }

    /**
     * Returns false for every ExtendedFeature, so no extended feature is reported unless a
     * subclass overrides this.
     */
    @Override
    public boolean hasFeature(@NotNull ExtendedFeature feature) {
        return false;
    }

    @NotNull
    @Override
    public ExtendedAttributes getExtendedAttributes(@NotNull StorageURI location) throws ProviderException {
        throw new ProviderException(UnsupportedOperation, location);
    }

    @NotNull
    @Override
    public ProviderStorageInfo getProviderStorageInfo(@NotNull StorageURI location) throws ProviderException {
        throw new ProviderException(UnsupportedOperation, location);
    }

    /**
     * Like configure and hasFeature, the default dispose does not throw, so disposing a provider
     * that overrides nothing never fails.
     */
    @Override
    public void dispose() {
        // default implementation does nothing
    }
}

package com.mathworks.storage.filesystemadapter;

import com.mathworks.storage.provider.Provider;
import com.mathworks.storage.provider.StorageURI;

/**
 * Interface for a factory to make storage providers.
 */
public interface ProviderFactory
{
    /**
     * Build the provider that will be mounted
     * @param storageURI storage URI
     * @return provider that will be mounted
     */
    public Provider buildProvider(final StorageURI storageURI);
}

package com.mathworks.storage.provider;

/**
 * Thrown when a Provider implementation cannot proceed because the resource is in use.
 */
public class ResourceInUseException extends ProviderException {
    /**
     * The error code is fixed here; callers supply only the URI that is in use.
     */
    public ResourceInUseException(final StorageURI uri) {
        super(ProviderErrorCode.ResourceInUse, uri);
    }
}

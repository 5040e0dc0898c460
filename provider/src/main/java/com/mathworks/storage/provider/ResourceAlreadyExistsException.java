package com.mathworks.storage.provider;

/**
 * Thrown when a Provider implementation cannot proceed because the resource already exists.
 */
public class ResourceAlreadyExistsException extends ProviderException {
    /**
     * The error code is fixed here; callers supply only the URI that already exists.
     */
    public ResourceAlreadyExistsException(final StorageURI uri) {
        super(ProviderErrorCode.ResourceAlreadyExists, uri);
    }
}

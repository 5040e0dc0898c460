package com.mathworks.storage.provider;

/**
 * Thrown when a Provider implementation cannot proceed because the resource could not be found.
 */
public class ResourceNotFoundException extends ProviderException {
    /**
     * The error code is fixed here; callers supply only the URI that was not found.
     */
    public ResourceNotFoundException( final StorageURI uri ) {
        super( ProviderErrorCode.ResourceNotFound, uri );
    }
}

package com.mathworks.storage.provider;

import static com.mathworks.storage.provider.ProviderErrorCode.PermissionDenied;

/**
 * Exception class for when an operation failed due to insufficient permissions on the target entity.
 */
public class PermissionDeniedException extends ProviderException
{
    /**
     * Always carries PermissionDenied, whose error code number is 2.
     */
    public PermissionDeniedException(StorageURI location)
    {
        super(PermissionDenied, location);
    }
}

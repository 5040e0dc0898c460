package com.mathworks.storage.provider;

import static com.mathworks.storage.provider.ProviderErrorCode.FolderNotEmpty;

/**
 * Exception class for when an attempt is made to delete a non-empty folder.
 */
public class FolderNotEmptyException extends ProviderException
{
    /**
     * Always carries FolderNotEmpty, error code number 0.
     */
    public FolderNotEmptyException(StorageURI location)
    {
        super(FolderNotEmpty, location);
    }
}

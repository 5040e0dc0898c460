package com.mathworks.storage.provider;

import static com.mathworks.storage.provider.ProviderErrorCode.InvalidLocation;

/**
 * Exception class for when a location is not valid for the requested operation.
 */
public class InvalidLocationException extends ProviderException
{
    /**
     * Always carries InvalidLocation, whose error code number is 1.
     */
    public InvalidLocationException(StorageURI location)
    {
        super(InvalidLocation, location);
    }
}

package com.mathworks.storage.provider;

import static com.mathworks.storage.provider.ProviderErrorCode.IOError;

/**
 * Wraps an IOException thrown while interacting with a Provider.
 */
public class ProviderIOException extends ProviderException
{
    /**
     * Package-only form with no cause; the public constructor keeps the underlying exception.
     */
    ProviderIOException(StorageURI location)
    {
        super(IOError, location);
    }

    public ProviderIOException(StorageURI location, Throwable cause)
    {
        super(IOError, location, cause);
    }
}

/*
 * Checked exception carrying an error code and the storage location involved, with an optional
 * cause.
 */
package com.mathworks.storage.provider;

public class ProviderException extends Exception
{
    private final StorageURI fLocation;
    private final ProviderErrorCode fErrorCode;

    public ProviderException(ProviderErrorCode errorCode, StorageURI location)
    {
        fErrorCode = errorCode;
        fLocation = location;
    }

    public ProviderException(ProviderErrorCode errorCode, StorageURI location, Throwable cause)
    {
        super(cause);
        fErrorCode = errorCode;
        fLocation = location;
    }

    @Override
    public String getMessage()
    {
        // The message is only the location's text, with no error code or cause.
        return getLocation().toString();
    }

    public StorageURI getLocation()
    {
        return fLocation;
    }

    public String getLocationString()
    {
        return fLocation.toString();
    }

    public ProviderErrorCode getErrorCode()
    {
        return fErrorCode;
    }

    public int getErrorCodeNumber()
    {
        // Uses the enum ordinal, so the number depends on declaration order in ProviderErrorCode.
        // For example, FolderNotEmpty is 0 and IOError is 8.
        return fErrorCode.ordinal();
    }
}

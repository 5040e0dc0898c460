/*
 * Checked exception for cache failures; only code in this package can construct it.
 */
package com.mathworks.storage.provider;

public class CacheException extends Exception
{
    CacheException(String message)
    {
        super(message);
    }

    CacheException(String message, Throwable cause)
    {
        super(message, cause);
    }
}

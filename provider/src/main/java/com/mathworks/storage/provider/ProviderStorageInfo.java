package com.mathworks.storage.provider;

/**
 * Capacity and use of a provider's storage, in bytes; 0 where the provider doesn't say.
 */
public final class ProviderStorageInfo
{
    private long fStorageCapacity;
    private long fSpaceOccupied;

    public void setStorageCapacity(Long storageCapacity)
    {
        fStorageCapacity = storageCapacity == null ? 0 : storageCapacity;
    }

    public void setSpaceOccupied(Long spaceOccupied)
    {
        fSpaceOccupied = spaceOccupied == null ? 0 : spaceOccupied;
    }

    public long getStorageCapacity()
    {
        return fStorageCapacity;
    }

    public long getSpaceOccupied()
    {
        return fSpaceOccupied;
    }
}

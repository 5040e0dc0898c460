package com.mathworks.storage.filesystemadapter;

import com.mathworks.storage.provider.Provider;
import com.mathworks.storage.provider.StorageURI;

import java.io.File;
import java.net.URI;
import java.util.Deque;
import java.util.LinkedList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Simple Java wrapper class around the FileSystemAdapter
 * library that keeps track of its mount points.
 */
public final class BasicFileSystemAdapter
    extends NativeFileSystemAdapter
{
    private final ProviderFactory fProviderFactory;
    /**
     * Stack of mount points added through this adapter, newest first. Only touched while fLock is
     * held. The same path can appear more than once.
     */
    private final Deque<File> fMountPoints  = new LinkedList<File>();
    /**
     * Held across each native call and the matching list update, so the two change together.
     */
    private final Lock        fLock         = new ReentrantLock();

    /**
     * Create the adapter with a factory for making storage providers
     * @param providerFactory factory used to build the provider for each mount
     */
    public BasicFileSystemAdapter(ProviderFactory providerFactory)
    {
        fProviderFactory = providerFactory;
    }

    /**
     * Adds a mount to the adapter with empty provider options.
     *
     * @param uri The URI of the storage to mount inside the FSA mount point.
     * @param path The path of the mount point.
     */
    @Override
    public void addMount(final URI uri, final java.io.File path)
    {
        addMount(uri, path, "");
    }


    /**
     * Adds a mount to the adapter with provider options.
     *
     * @param uri The URI of the storage to mount inside the FSA mount point.
     * @param path The path of the mount point.
     * @param options An option object used to configure the storage object; must be a String
     */
    @Override
    public void addMount(final URI uri, final java.io.File path, final Object options)
    {
        // Options are checked before the factory is called. Null or a non-String throws
        // IllegalArgumentException, and no provider is built.
        String stringOptions = getStringOptions(options);
        final StorageURI storageUri = new StorageURI(uri);
        // The provider is built before taking the lock.
        final Provider provider = fProviderFactory.buildProvider(storageUri);
        fLock.lock();
        try
        {
            doAddMount(storageUri, path, stringOptions, provider);
        }
        finally
        {
            fLock.unlock();
        }
    }

    /**
     * Removes a mount from the adapter.
     *
     * @param path The path of the mount to remove.
     */
    @Override
    public void removeMount(final java.io.File path)
    {
        fLock.lock();
        try
        {
            doRemoveMount(path);
        }
        finally
        {
            fLock.unlock();
        }
    }

    /**
     * Removes all of the mounts from the filesystem adapter
     */
    @Override
    public void removeAllMounts()
    {
        fLock.lock();
        try
        {
            // Mounts are removed newest first. doRemoveMount takes the path off the list after the
            // native call, so a failing removal leaves that path tracked and ends the loop.
            while ( !fMountPoints.isEmpty() )
            {
                doRemoveMount(fMountPoints.peek());
            }
        }
        finally
        {
            fLock.unlock();
        }
    }

    /**
     * Starts the adapter making all mounted storage locations available under the
     * filesystem.
     */
    @Override
    public void start()
    {
        PackageLogger.LOGGER.fine("Starting BasicFileSystemAdapter");
        // Not under fLock; the running-state checks are in the native base class.
        doNativeStart();
    }

    /**
     * Stops the adapter.
     */
    @Override
    public void stop()
    {
        PackageLogger.LOGGER.fine("Stopping BasicFileSystemAdapter");
        doNativeStop();
    }

    /**
     * Force content exposed through a FSA mount point to be read-only.
     * @param path The path of the mount point.
     */
    @Override
    public void forceContentReadOnly(final java.io.File path)
    {
        PackageLogger.LOGGER.fine("Forcing content to be read-only for mount point " + path.toString());
        doNativeForceContentReadOnly(path);
    }

    @Override
    public void enableAggregateDeletions(final java.io.File path)
    {
        PackageLogger.LOGGER.fine("Enabling FSA aggregate deletions for mount point " + path.toString());
        doNativeEnableAggregateDeletions(path);
    }

    @Override
    public void flushFilesystem(final java.io.File path)
    {
        PackageLogger.LOGGER.fine("Flushing filesystem for mount point " + path.toString());
        doNativeFlushFilesystem(path);
    }

    @Override
    public void setOverlayMaxQueueWeight(final File path, final double weight)
    {
        PackageLogger.LOGGER.fine("Setting overlay max queue weight to " + weight + " for mount point " + path.toString());
        doNativeSetOverlayMaxQueueWeight(path, weight);
    }

    @Override
    public void setOverlayMinQueueItemWeight(final File path, final double weight)
    {
        PackageLogger.LOGGER.fine("Setting overlay min queue item weight to " + weight + " for mount point " + path.toString());
        doNativeSetOverlayMinQueueItemWeight(path, weight);
    }

    @Override
    public void enableFSALogging(final String spec, final String destination)
    {
        PackageLogger.LOGGER.fine("Enabling FSA logging with spec " + spec + " and destination " + destination);
        doNativeEnableFSALogging(spec, destination);
    }

    /**
     * Releases the native resources associated with the adapter.
     *
     * The adapter must be stopped before dispose can be called.
     */
    @Override
    public void dispose()
    {
        // Throws IllegalStateException if the adapter is still running or has no native pointer.
        super.dispose();
    }

    @Override
    protected void finalize() throws Throwable
    {
        super.finalize();
        // Runs dispose, which throws if the adapter is running or already disposed. The JVM
        // ignores exceptions thrown from finalize.
        dispose();

    }

    private void doAddMount(final StorageURI storageURI, final File mountPoint, final String options, final Provider provider) {
        // The native call comes first, so a failed mount is never recorded.
        doNativeAddMount(storageURI, mountPoint, options, provider);
        fMountPoints.push(mountPoint);
        PackageLogger.LOGGER.fine("Added mount of " + storageURI + " under " + mountPoint);
    }

    private void doRemoveMount(final File path) {
        // If the native call throws, the path stays tracked. remove drops only the first equal
        // entry and does nothing for an untracked path.
        doNativeRemoveMount(path);
        fMountPoints.remove(path);
        PackageLogger.LOGGER.fine("Removed mount: " + path);
    }

    private static String getStringOptions(final Object options)
    {
        if (options instanceof String)
        {
            return (String) options;
        }
        else
        {
            throw new IllegalArgumentException("Options must be a String");
        }
    }
}

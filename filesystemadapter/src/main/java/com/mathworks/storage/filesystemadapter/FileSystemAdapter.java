package com.mathworks.storage.filesystemadapter;

import java.io.File;
import java.net.URI;

/**
 * Simple Java wrapper class around the FileSystemAdapter
 * library.
 */
public interface FileSystemAdapter {
    /**
     * Adds a mount to the adapter.
     *
     * @param uri The URI of the storage to mount inside the FSA mount point.
     * @param mountPoint The path of the mount point.
     */
    public void addMount(final URI uri, final File mountPoint);

    /**
     * Adds a mount to the adapter.
     *
     * @param uri The URI of the storage to mount inside the FSA mount point.
     * @param mountPoint The path of the mount point.
     * @param providerOptions Options that will be passed to the provider
     */
    public void addMount(final URI uri, final File mountPoint, final Object providerOptions);

    /**
     * Removes a mount from the adapter.
     *
     * @param mountPoint The mountPoint of the mount to remove.
     */
    public void removeMount(final File mountPoint);

    /**
     * Removes all of the mounts from the filesystem adapter
     */
    public void removeAllMounts();

    /**
     * Starts the adapter making all mounted storage locations available under the
     * filesystem.
     */
    public void start();

    /**
     * Stops the adapter.
     */
    public void stop();

    /**
     * Forces all content under the mount point to be read-only.
     *
     * @param mountPoint The mount point to change to read-only.
     */
    public void forceContentReadOnly(final File mountPoint);

    /**
     * Enables aggregated deletions in the FSA.
     *
     * @param mountPoint The filesystem that will have aggregated deletions enabled on.
     */
    public void enableAggregateDeletions(final File mountPoint);


    /**
     * Flushes the filesystem of the given mount point.
     *
     * @param mountPoint The mount point to flush.
     */
    public void flushFilesystem(final File mountPoint);

    /**
     * Set the maximum queue weight of the FSA overlay.
     *
     * @param mountPoint The mount point to change the maximum queue weight on.
     * @param maxQueueWeight The maximum queue weight.
     */
    public void setOverlayMaxQueueWeight(final File mountPoint, final double maxQueueWeight);

    /**
     * Set the minimum queue item weight of the FSA overlay.
     *
     * @param mountPoint The mount point to change the minimum queue weight on.
     * @param minQueueItemWeight The minimum queue item weight.
     */
    public void setOverlayMinQueueItemWeight(final File mountPoint, final double minQueueItemWeight);

    /**
     * Enable FUSE operation logging.
     *
     * @param loggingSpec Logging spec string.
     * @param loggingFilename Filename to use to store the logging.
     */
    public void enableFSALogging(final String loggingSpec, final String loggingFilename);
}

/*
 * Builds open-file objects for GDS locations, giving each one its own started asynchronous
 * requesters that run on two cached thread pools shared by every file this factory builds. Writes
 * always go through a dedicated requester. Reads share that requester unless parallel reading is
 * requested, in which case a second requester on the read pool is created.
 */
package com.mathworks.storage.gds;

import com.mathworks.storage.gds.async.AsynchronousGDSRequester;
import com.mathworks.storage.provider.FileMetadata;
import com.mathworks.storage.provider.ProviderException;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class GDSIncrementalUpdateOpenFileFactory implements GDSOpenFileFactory {
    private final GDSRequester fGDSRequester;
    private final ExecutorService fReadExecutor;
    private final ExecutorService fWriteExecutor;

    /**
     * Read once at class load from a system property, so a change made after loading has no
     * effect; the default allows 8 concurrent read requests per parallel-read file.
     */
    private static final int NUM_READ_THREADS =
            Integer.getInteger("com.mathworks.storage.gds.async.NumReadRequesterThreads", 8);

    private static final int NUM_WRITE_THREADS =
            Integer.getInteger("com.mathworks.storage.gds.async.NumWriteRequesterThreads", 1);

    public GDSIncrementalUpdateOpenFileFactory(GDSRequester gdsRequester) {
        fGDSRequester = gdsRequester;
        fReadExecutor = Executors.newCachedThreadPool(new DaemonThreadFactory(GDSIncrementalUpdateOpenFile.class.getName()));
        fWriteExecutor = Executors.newCachedThreadPool(new DaemonThreadFactory(GDSIncrementalUpdateOpenFile.class.getName()));
    }

    @Override
    public GDSOpenFile build(Location location, OpenFileContentCache cache,
                                      FileMetadata fileMetadata, boolean parallelRead, boolean create, boolean truncateAndUpdateRemoteNow) throws ProviderException {
        PackageLogger.LOGGER.finest("Building new GDSIncrementalUpdateOpenFile for " + location);
        // Started before the file is constructed, because the constructor opens a file handle at
        // once by submitting requests.
        AsynchronousGDSRequester asynchronousGDSRequesterWrite =  new AsynchronousGDSRequester(fWriteExecutor, fGDSRequester, NUM_WRITE_THREADS);
        asynchronousGDSRequesterWrite.start();
        // Without parallel reads the same object serves both roles, so the file's close stops it
        // only once.
        AsynchronousGDSRequester asynchronousGDSRequesterRead = asynchronousGDSRequesterWrite;

        // if doing parallel I/O create a separate asynchronous client and thread pool for read operations
        if (parallelRead) {
            asynchronousGDSRequesterRead =  new AsynchronousGDSRequester(fReadExecutor, fGDSRequester, NUM_READ_THREADS);
            asynchronousGDSRequesterRead.start();
        }

        return new GDSIncrementalUpdateOpenFile(asynchronousGDSRequesterRead, asynchronousGDSRequesterWrite,
                cache, location, fileMetadata, parallelRead, create, truncateAndUpdateRemoteNow);
    }
}

/*
 * Wraps one handle to the native filesystem adapter, kept as a long that the constructor gets from
 * nativeInitialise and dispose hands back to nativeDispose. Each protected doNative method takes
 * the shared lock, checks that the handle is nonzero and passes it, with the path or URI as a
 * string, to the matching static native call. A running flag orders the lifecycle: start is
 * refused while running, stop is refused while not running, and dispose is refused while running.
 * Mount and configuration calls do not check the flag, so they can be made either before or after
 * start.
 */
package com.mathworks.storage.filesystemadapter;

import com.mathworks.storage.provider.Provider;
import com.mathworks.storage.provider.StorageURI;

import java.io.File;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 *  Simple Java wrapper class around the native FileSystemAdapter
 *  library.
 */
public abstract class NativeFileSystemAdapter implements FileSystemAdapter
{
    /**
     * Guards fPtr and fIsRunning; every native call except nativeStart runs while holding it, so
     * calls on the same handle never overlap with each other.
     */
    private final Lock fLock = new ReentrantLock();

    /**
     * Zero means there is no handle; the constructor requires zero, and every other method
     * requires nonzero.
     */
    private long fPtr;
    private boolean fIsRunning = false;

    /**
     * Read once when the class loads; Long.getLong gives 20 when the property is unset or not a
     * valid long, so -Dcom.mathworks.storage.NativeThreadCount=8 gives 8 and a value of "abc"
     * gives 20.
     */
    private static final long NATIVE_THREAD_COUNT = Long.getLong("com.mathworks.storage.NativeThreadCount", 20);

    static
    {
        // Runs before any constructor, so the native methods are bound before nativeInitialise is
        // first called; if loading fails, the class fails to initialise.
        System.loadLibrary("storagenativefilesystemadapter");
    }

    protected NativeFileSystemAdapter()
    {
        fLock.lock();
        try
        {
            checkIsNullPtr();
            PackageLogger.LOGGER.fine("Initializing native adapter with thread count of " + NATIVE_THREAD_COUNT);
            // Boolean.getBoolean is true only when the property's value is "true", ignoring case;
            // an unset property gives false.
            fPtr = nativeInitialise(Boolean.getBoolean("com.mathworks.storage.FUSEDebug"), NATIVE_THREAD_COUNT);
        }
        finally
        {
            fLock.unlock();
        }
    }

    protected void doNativeAddMount(final StorageURI uri, final java.io.File path, final String options, final Provider provider)
    {
        PackageLogger.LOGGER.fine("Adding mount of " + uri + " under " + path);
        fLock.lock();
        try
        {
            checkIsNotNullPtr();
            nativeAddMount(fPtr, uri.toString(), path.toString(), options, provider);
        }
        finally
        {
            fLock.unlock();
        }
    }

    protected void doNativeRemoveMount(final File path)
    {
        PackageLogger.LOGGER.fine("Removing mount from under " + path);
        fLock.lock();
        try
        {
            checkIsNotNullPtr();
            // For a File, getPath and toString return the same string, so this call is passed the
            // same path form as the other calls.
            nativeRemoveMount(fPtr, path.getPath());
        }
        finally
        {
            fLock.unlock();
        }
    }

    protected void doNativeStart()
    {
        PackageLogger.LOGGER.fine("Starting NativeFileSystemAdapter");
        // Starts at zero and is filled inside the lock, so nativeStart can be called after the
        // lock is released.
        long localPtr = 0L;
        fLock.lock();
        try
        {
            checkIsNotRunning();
            checkIsNotNullPtr();
            localPtr = fPtr;
            // The flag is set before nativeStart runs, so if nativeStart throws, the adapter still
            // counts as running: a second start is refused and stop is accepted.
            fIsRunning = true;
        }
        finally
        {
            fLock.unlock();
        }
        // Called outside the lock, so the other locked methods, such as stop, are not held up
        // while the native start runs.
        nativeStart(localPtr);
    }

    protected void doNativeStop()
    {
        PackageLogger.LOGGER.fine("Stopping NativeFileSystemAdapter");
        fLock.lock();
        try
        {
            checkIsRunning();
            checkIsNotNullPtr();
            nativeStop(fPtr);
            // Cleared only after nativeStop returns; if nativeStop throws, the adapter stays
            // running and dispose keeps being refused.
            fIsRunning = false;
        }
        finally
        {
            fLock.unlock();
        }
    }

    protected void doNativeForceContentReadOnly(final File path) {
        PackageLogger.LOGGER.fine("Forcing content to be read-only for mount point " + path.toString());
        fLock.lock();
        try {
            checkIsNotNullPtr();
            nativeForceContentReadOnly(fPtr, path.toString());
        }
        finally
        {
            fLock.unlock();
        }
    }

    protected void doNativeEnableAggregateDeletions(final File path) {
        PackageLogger.LOGGER.fine("Enabling FSA aggregate deletions for mount point " + path.toString());
        fLock.lock();
        try {
            checkIsNotNullPtr();
            nativeEnableAggregateDeletions(fPtr, path.toString());
        }
        finally
        {
            fLock.unlock();
        }
    }

    protected void doNativeFlushFilesystem(final File path) {
        PackageLogger.LOGGER.fine("Flushing FSA filesystem for mount point " + path.toString());
        fLock.lock();
        try {
            checkIsNotNullPtr();
            nativeFlushFilesystem(fPtr, path.toString());
        }
        finally
        {
            fLock.unlock();
        }
    }

    protected void doNativeSetOverlayMaxQueueWeight(final File path, final double weight) {
        PackageLogger.LOGGER.fine("Setting overlay max queue weight to " + weight + " for mount point " + path.toString());
        fLock.lock();
        try {
            checkIsNotNullPtr();
            nativeSetOverlayMaxQueueWeight(fPtr, path.toString(), weight);
        }
        finally
        {
            fLock.unlock();
        }
    }

    protected void doNativeSetOverlayMinQueueItemWeight(final File path, final double weight) {
        PackageLogger.LOGGER.fine("Setting overlay min queue item weight to " + weight + " for mount point " + path.toString());
        fLock.lock();
        try {
            checkIsNotNullPtr();
            nativeSetOverlayMinQueueItemWeight(fPtr, path.toString(), weight);
        }
        finally
        {
            fLock.unlock();
        }
    }

    protected void doNativeEnableFSALogging(final String spec, final String destination) {
        PackageLogger.LOGGER.fine("Enabling FSA logging with spec " + spec + " and dest " + destination);
        fLock.lock();
        try {
            checkIsNotNullPtr();
            nativeEnableFSALogging(fPtr, spec, destination);
        }
        finally
        {
            fLock.unlock();
        }
    }

    public void dispose()
    {
        PackageLogger.LOGGER.fine("Disposing of NativeFileSystemAdapter");
        fLock.lock();
        try
        {
            checkIsNotRunning();
            checkIsNotNullPtr();
            // Whatever nativeDispose returns becomes the new handle, and every later null-pointer
            // check depends on that value.
            fPtr = nativeDispose(fPtr);
        }
        finally
        {
            fLock.unlock();
        }
    }

    /**
     * Used by start and dispose, always called while the lock is held.
     */
    private void checkIsNotRunning()
    {
        if ( fIsRunning )
        {
            throw new IllegalStateException("Adapter is running.");
        }
    }
    private void checkIsRunning()
    {
        if ( !fIsRunning )
        {
            throw new IllegalStateException("Adapter is not running.");
        }
    }

    private void checkIsNullPtr()
    {
        if ( fPtr != 0L )
        {
            throw new IllegalStateException("Pointer is not NULL.");
        }
    }
    /**
     * Called first by every locked native operation, so a zero handle raises IllegalStateException
     * before any native code runs.
     */
    private void checkIsNotNullPtr()
    {
        if ( fPtr == 0L )
        {
            throw new IllegalStateException("Pointer is NULL.");
        }
    }

    // Native entry points; the long argument stands in for the native adapter pointer.
    private static native long nativeInitialise(final boolean debug, final long threadCount);
    private static native void nativeAddMount(final long ptr, final String uri, final String path, final String options, final Provider provider);
    private static native void nativeRemoveMount(final long ptr, final String path);
    private static native void nativeStart(final long ptr);
    private static native void nativeStop(final long ptr);
    private static native void nativeForceContentReadOnly(final long ptr, final String path);
    private static native void nativeEnableAggregateDeletions(final long ptr, final String path);
    private static native void nativeFlushFilesystem(final long ptr, final String path);
    private static native void nativeSetOverlayMaxQueueWeight(final long ptr, final String path, final double weight);
    private static native void nativeSetOverlayMinQueueItemWeight(final long ptr, final String path, final double weight);
    private static native void nativeEnableFSALogging(final long ptr, final String spec, final String destination);
    private static native long nativeDispose(final long ptr);
}

package com.mathworks.storage.gds;

import com.mathworks.storage.provider.FileMetadata;
import com.mathworks.storage.provider.Folder;
import com.mathworks.storage.provider.PermissionDeniedException;
import com.mathworks.storage.provider.ProviderException;
import com.mathworks.storage.provider.ProviderIOException;
import com.mathworks.storage.provider.ResourceNotFoundException;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * An internal utility that facilitates storing, retrieving, and monitoring states of currently open
 * files. Synchronization is generally accomplished using a single lock.
 */
public final class OpenFileStore {

    /**
     * Read once per instance; Boolean.parseBoolean yields true only for "true" in any case, so any
     * other value set for the property turns persistence off.
     */
    private final boolean PERSIST_CONTENT_CACHE_ON_FILE_CLOSE = Boolean.parseBoolean(System
            .getProperty("com.mathworks.storage.gds.PersistContentCacheOnFileClose", "true"));

    private final GDSOpenFileFactory fOpenFileFactory;
    private final CloseListener fCloseListener;
    private final OpenFileContentCache fOpenFileContentCache;

    /**
     * At most one entry per location, shared by every reader and writer of it. All reads and
     * writes of this map happen under fLock.
     */
    private final Map<Location, ReferenceCountedOpenFile> fFiles;
    private final Lock fLock;

    public interface CloseListener {

        void fileClosed(Location location, boolean dirty);
    }

    /**
     * Lifecycle: built with count 1, counted up by each further open, flagged closing once the
     * count reaches zero, then closed once by finalClose, which releases anyone waiting on the
     * latch.
     */
    private static class ReferenceCountedOpenFile {

        private final Location fLocation;
        private final GDSOpenFile fOpenFile;

        /**
         * Counted down once in finalClose whether the close returns true, returns false or throws,
         * so waiters are released in every case.
         */
        private final CountDownLatch fClosingLatch = new CountDownLatch(1);

        /**
         * Dirty files toggle from stale to not stale if they are opened again.
         */
        private final AtomicBoolean fStale;

        /**
         * Aggregate count of all concurrent access (e.g. readers+writers) to this file.
         */
        private final AtomicLong fOpenCount;

        /**
         * Indicates that the underlying stream is closing. Once this is set (this is done within the global lock), the
         * actual {@code close()} method can be invoked on the actual file. All other operations can still be performed
         * on the stream up until it closes. That is, closing is distince from dirty/removed.
         */
        private final AtomicBoolean fClosing;

        /**
         * Indicates whether or not the file is readable AND writeable. Note that this can toggle from true to false.
         * But once it toggles to false, it will not toggle back to true until the file is closed and a new instance of
         * this class is built.
         */
        private final AtomicBoolean fReadOnly;

        /**
         * The count starts at 1 because the open that builds this object is itself the first
         * reference.
         */
        ReferenceCountedOpenFile(final Location location, final GDSOpenFile openFile, final boolean readOnly) {
            this.fStale = new AtomicBoolean(false);
            this.fOpenCount = new AtomicLong(1);
            this.fClosing = new AtomicBoolean(false);
            this.fReadOnly = new AtomicBoolean(false);

            this.fLocation = location;
            this.fOpenFile = openFile;
            this.fReadOnly.set(readOnly);
        }

        void setToStale() {
            fStale.set(true);;
        }

        void setToClosing() {
            fClosing.set(true);
        }

        void incrementOpenCount() {
            fOpenCount.incrementAndGet();
        }

        /**
         * Clearing the stale flag makes the file visible again to metadata queries after a move or
         * remove. The count goes up only after the underlying reopen, so a failing reopen leaves
         * it unchanged.
         */
        void reopenReadWrite(final boolean truncate) throws ProviderException {
            fStale.set(false);
            fReadOnly.set(false);
            fOpenFile.reopenReadWrite(truncate);
            incrementOpenCount();
        }

        /**
         * Only the call that brings the count to exactly zero sees true, and that caller owns the
         * final close.
         */
        boolean decrementOpenCount() {
            return fOpenCount.decrementAndGet() == 0;
        }

        boolean isClosing() {
            return fClosing.get();
        }

        boolean isReadOnly() {
            return fReadOnly.get();
        }

        boolean isStale() {
            return fStale.get();
        }

        /**
         * A negative timeout waits without limit; zero or more waits at most that many
         * milliseconds. Running out of time is not told apart from the file having closed.
         */
        void awaitClosed(final long timeoutMillis) throws InterruptedException {
            if (timeoutMillis > -1) {
                fClosingLatch.await(timeoutMillis, TimeUnit.MILLISECONDS);
            } else {
                fClosingLatch.await();
            }
        }

        /**
         * The listener and the latch run in finally, so both happen even if close throws; the
         * listener then reports dirty as true because the assignment never completed. A null
         * pointer error in close reaches the caller as a ProviderIOException.
         */
        void finalClose(final CloseListener listener) throws ProviderException {
            boolean dirty = true;
            try {
                dirty = fOpenFile.close();
            } catch (NullPointerException e) {
                // This is being caught because there seems to be a problem where the open file
                // is null in this block of code. 
                PackageLogger.LOGGER.severe("fOpenFile found to be null. " + GDSOriginIdProperty.getProperty());
                throw new ProviderIOException(fLocation.getStorageURI(), e);
            } finally {
                if (listener != null) {
                    listener.fileClosed(fLocation, dirty);
                }
                fClosingLatch.countDown();
            }
        }

        GDSOpenFile underlying() {
            return fOpenFile;
        }
    }

    /**
     * Instantiates an empty store.
     *
     * @param fileFactory Factory for raw file streams. Cannot be {@code null}.
     * @param openFileContentCache
     * @param listener Listener for events. May be {@code null}.
     */
    public OpenFileStore(final GDSOpenFileFactory fileFactory,
            final OpenFileContentCache openFileContentCache, final CloseListener listener) {
        fFiles = new HashMap<Location, OpenFileStore.ReferenceCountedOpenFile>();
        fLock = new ReentrantLock();

        fOpenFileFactory = fileFactory;
        fOpenFileContentCache = openFileContentCache;
        fCloseListener = listener;
    }

    /**
     * Drops the entry and its cached content without closing the underlying file; the next open of
     * this location builds a new file.
     */
    public void forcePurgeFile(final Location location) {
        fLock.lock();
        try {
            fOpenFileContentCache.release(location);
            fFiles.remove(location);
        } finally {
            fLock.unlock();
        }
    }

    /**
     * Waits only for writable files that are open when the call starts. The timeout applies to
     * each file in turn, so three files at 1000 ms each can take up to 3000 ms.
     */
    public void awaitAllWritableClosed(final long timeoutMillis) throws ProviderException {
        PackageLogger.LOGGER.finest("awaitAllWritableClosed()");
        Set<Map.Entry<Location, ReferenceCountedOpenFile>> files = null;
        fLock.lock();
        try {
            // Closing and removal from the map is consistently done within this lock so this
            // should be right.
            files = new HashSet<Map.Entry<Location, ReferenceCountedOpenFile>>(fFiles.entrySet());
        } finally {
            fLock.unlock();
        }
        for (final Map.Entry<Location, ReferenceCountedOpenFile> entry: files) {
            final Location location = entry.getKey();
            // This could probably be improved. Should be fine for the purposes of this
            // implementation. worst case it's here
            ReferenceCountedOpenFile openFile = null;
            fLock.lock();
            try {
                // Looked up again under the lock because the entry may have closed or been
                // replaced since the snapshot.
                openFile = fFiles.get(location);
            } finally {
                fLock.unlock();
            }
            if (openFile != null && !openFile.isReadOnly()) {
                try {
                    openFile.awaitClosed(timeoutMillis);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag before turning the interruption into a provider
                    // error.
                    Thread.currentThread().interrupt();
                    throw new ProviderIOException(location.getStorageURI(), e);
                }
            }
        }
    }

    /**
     * Check for the file among open files; if no open file found, create a data stream to read
     * the file.
     *
     * @param location Location of the file.
     * @return Open file of the provided location.
     * @throws ProviderException Upon any provider failure.
     */
    public GDSOpenFile openReadOnly(final Location location,
            FileMetadata fileData) throws ProviderException {
        ReferenceCountedOpenFile openFile = null;

        fLock.lock();
        try {
            ReferenceCountedOpenFile existingOpenFile = fFiles.get(location);
            if (existingOpenFile != null) {
                // An existing file is shared even if it was opened for writing; readers get the
                // writer's instance.
                if (!existingOpenFile.isClosing()) {
                    openFile = existingOpenFile;
                    openFile.incrementOpenCount();
                }
            } else {
                // Built under fLock so two first opens of one location cannot both create and
                // store a file. The cost is that the build blocks every other store operation.
                openFile = openFileForReading(location, fileData);
                fFiles.put(location, openFile);
            }
        } finally {
            fLock.unlock();
        }

        // A closing file cannot be reused. The close listener removes the entry before the latch
        // is released, so the retry finds either no entry or a new one.
        if (openFile == null) {
            waitForFileToFinishClosing(location);
            return openReadOnly(location, fileData);
        }

        return openFile.underlying();
    }

    /**
     * Opens the file for reading and writing. An already open file that is not closing is
     * reopened for writing; a closing file is first waited for.
     *
     * @param location Location of the file.
     * @param parentFolder Metadata of the parent folder.
     * @param create Create file if it does not exist.
     * @param truncate Reset file length to zero bytes.
     * @return OpenFile for this file.
     * @throws ProviderException On GDS failure.
     */
    public GDSOpenFile openReadWrite(final Location location,
            final Folder parentFolder, final boolean create, final boolean truncate)
            throws ProviderException {
        ReferenceCountedOpenFile openFile = null;

        fLock.lock();
        try {
            // Cached content is invalidated first so a truncating open is not served the old
            // content from the cache.
            if (truncate) {
                fOpenFileContentCache.invalidate(location);
            }
            ReferenceCountedOpenFile existingOpenFile = fFiles.get(location);
            if (existingOpenFile != null) {
                if (!existingOpenFile.isClosing()) {
                    openFile = existingOpenFile;
                    // Every holder of the shared file now sees it as read-write, including earlier
                    // read-only opens.
                    openFile.reopenReadWrite(truncate);

                    // Disc will have been truncated. If it's still on disc then add it back so it's
                    // visible, else it is still a new file with as yet no data.
                    if (!parentFolder.hasFile(location.getName())) {
                        parentFolder.addFile(openFile.underlying().getMetadata());
                    }
                }
            } else {
                // Missing-file and permission errors are thrown before anything is put in the map,
                // so a failed open leaves no entry.
                openFile = openFileForWriting(parentFolder, location, create, truncate);
                fFiles.put(location, openFile);
            }
        } finally {
            fLock.unlock();
        }

        // Same retry as in openReadOnly: wait for the closing file to finish, then open afresh.
        if (openFile == null) {
            waitForFileToFinishClosing(location);
            return openReadWrite(location, parentFolder, create, truncate);
        }

        return openFile.underlying();
    }

    /**
     * Decrements the "open count" on the file and closes it when the open count reaches zero.
     *
     * @param location
     */
    public void close(final Location location) throws ProviderException {
        ReferenceCountedOpenFile openFile = null;

        fLock.lock();
        try {
            // Closing an unknown location, or a file already closing, does nothing.
            if (fFiles.containsKey(location)) {
                ReferenceCountedOpenFile existingOpenFile = fFiles.get(location);
                if (existingOpenFile.isClosing()) {
                    return;
                }

                // Callers that do not bring the count to zero only drop their reference.
                if (existingOpenFile.decrementOpenCount()) {
                    openFile = existingOpenFile;
                    openFile.setToClosing();
                }
            }
        } finally {
            fLock.unlock();
        }

        // Wait for all to be closed before closing the overall attached stream
        if (openFile != null) {
            // finalClose runs outside fLock. Order on close: outer listener, then removal from the
            // map, then optional cache release, then the latch is counted down.
            openFile.finalClose(new CloseListener() {
                @Override
                public void fileClosed(final Location location, final boolean dirty) {
                    if (fCloseListener != null) {
                        fCloseListener.fileClosed(location, dirty);
                    }
                    fLock.lock();
                    try {
                        fFiles.remove(location);
                    } finally {
                        fLock.unlock();
                    }
                    // Content is released only when persistence has been turned off through the
                    // system property.
                    if (!PERSIST_CONTENT_CACHE_ON_FILE_CLOSE) {
                        fOpenFileContentCache.release(location);
                    }
                }
            });
        }
    }

    /**
     * @param location
     * @throws ProviderException
     */
    private void waitForFileToFinishClosing(final Location location) throws ProviderException {
        PackageLogger.LOGGER.finest("waitForFileToFinishClosing(" + location + ")");
        ReferenceCountedOpenFile openFile = null;
        fLock.lock();
        try {
            openFile = fFiles.get(location);
        } finally {
            fLock.unlock();
        }

        // If the entry is gone or has been replaced by one that is not closing, this returns at
        // once and the caller retries.
        if (openFile != null && openFile.isClosing()) {
            try {
                openFile.awaitClosed(-1L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new ProviderIOException(location.getStorageURI(), e);
            }
        }
    }

    public boolean isOpen(final Location location) {
        boolean result;
        fLock.lock();
        try {
            result = fFiles.containsKey(location);
        } finally {
            fLock.unlock();
        }
        return result;
    }

    /**
     * Read-only entries report false. Once reopened read-write, an entry stays writable until it
     * is closed.
     */
    public boolean isOpenAndWritable(final Location location) {
        boolean openAndWritable = false;
        fLock.lock();
        try {
            if (!fFiles.containsKey(location)) {
                return false;
            }

            PackageLogger.LOGGER.info("Files contained location " + location.toString());
            openAndWritable = !fFiles.get(location).isReadOnly();
        } finally {
            fLock.unlock();
        }
        return openAndWritable;
    }

    /**
     * Invalidates the cached content at the destination and marks the origin file, if open, as
     * stale.
     *
     * @param origin
     * @param dest
     */
    public void moveFile(final Location origin, final Location dest) {
        // Only the origin is marked stale; the destination's entry in the open map, if any, is
        // left as is.
        fOpenFileContentCache.invalidate(dest);
        markFileStaleDueToMoveOrRemove(origin);
    }

    /**
     * Invalidates the cached content under both the origin and the destination folder.
     *
     * @param origin
     * @param destination
     */
    public void moveFolder(final Location origin, final Location destination) {
        fOpenFileContentCache.invalidateRecursively(origin);
        fOpenFileContentCache.invalidateRecursively(destination);
    }

    public void removeFile(final Location location) {
        fOpenFileContentCache.invalidate(location);
        markFileStaleDueToMoveOrRemove(location);
    }

    public void removeFolder(final Location location) {
        fOpenFileContentCache.invalidateRecursively(location);
    }

    /**
     * Stale files stay open and in the map, but getFileMetadata and getFilesInFolder hide them
     * until a read-write reopen clears the flag. A read-only reopen does not clear it.
     */
    private void markFileStaleDueToMoveOrRemove(final Location location) {
        fLock.lock();

        try {
            if (fFiles.containsKey(location)) {
                PackageLogger.LOGGER.info("Files contained location " + location.toString());
                fFiles.get(location).setToStale();
            }
        } finally {
            fLock.unlock();
        }
    }

    /**
     * Null when the location is not open or is stale. Size and time come from the open file rather
     * than the folder listing; it is the open file's own metadata, so setLastModified reaches it.
     */
    public FileMetadata getFileMetadata(final Location location) throws ProviderException {
        ReferenceCountedOpenFile openFile = getOpenOrClosingFile(location);
        return openFile != null ? openFile.underlying().getMetadata() : null;
    }

    /**
     * Will return the file even if it's flagged as closing.
     */
    private ReferenceCountedOpenFile getOpenOrClosingFile(final Location location) {
        fLock.lock();
        try {
            final ReferenceCountedOpenFile openFile = fFiles.get(location);
            return openFile != null && !openFile.isStale() ? openFile : null;
        } finally {
            fLock.unlock();
        }
    }

    /**
     * Only direct children are returned: a file counts when its parent location equals the given
     * one.
     */
    public Set<FileMetadata> getFilesInFolder(final Location location) throws ProviderException {
        final int count;
        final List<Map.Entry<Location, ReferenceCountedOpenFile>> copy;

        fLock.lock();
        try {
            count = fFiles.size();
            // Copied under the lock so the metadata calls below run without holding fLock.
            copy = new Vector<Map.Entry<Location, ReferenceCountedOpenFile>>(count);
            copy.addAll(fFiles.entrySet());
        } finally {
            fLock.unlock();
        }

        final Set<FileMetadata> files = new HashSet<FileMetadata>(count);
        for (final Map.Entry<Location, ReferenceCountedOpenFile> entry: copy) {
            if (!entry.getValue().isStale()) {
                final Location fileLocation = entry.getKey();
                if (fileLocation.getParentLocation().equals(location)) {
                    files.add(toFileMetadata(fileLocation.getName(), entry.getValue()));
                }
            }
        }

        return files;
    }

    /**
     * This method needs to load all of the content from the file up front/synchronously/immediately (by
     * ensuring content is
     * cached or which will already be the case if the file is opened for writing somewhere
     * before).
     */
    private ReferenceCountedOpenFile openFileForReading(final Location location,
            final FileMetadata fileMetadata) throws ProviderException {
        return buildOpenFile(location, fileMetadata, /*readOnly=*/true, /*created=*/false,
                /*truncate=*/false);
    }

    /**
     * This method needs to load all of the content from the file up front/synchronously/immediately (by
     * ensuring content is
     * cached or which will already be the case if the file is opened for writing somewhere
     * before).
     */
    private ReferenceCountedOpenFile openFileForWriting(final Folder parentFolder,
            final Location location, final boolean create, final boolean truncate)
            throws ProviderException {
        PackageLogger.LOGGER.finest("openFileForWriting(parentFolder, " + location.toString() +
                "create: " + create + "truncate: " + truncate);

        boolean created = false;
        // Whether the file exists is decided by the parent folder listing, not by the open map.
        FileMetadata existingFileMetadata = parentFolder.getFile(location.getName());

        if (existingFileMetadata == null) {
            PackageLogger.LOGGER.finest("File does not exist on GDS.");
            if (create == false) {
                throw new ResourceNotFoundException(location.getStorageURI());
            }

            // Creating needs a writable parent folder, while opening an existing file needs the
            // file itself to be writable.
            if (!parentFolder.getMetaData().isWritable()) {
                throw new PermissionDeniedException(location.getStorageURI());
            }

            PackageLogger.LOGGER.finest("Create is true. Creating empty file metadata.");
            existingFileMetadata = emptyFileMetadata(location.getName());
            // The new file shows up in the listing at once, with size 0 and the current time, and
            // the parent's last-modified time is set to match.
            parentFolder.addFile(existingFileMetadata);
            parentFolder.getMetaData().setLastModified(existingFileMetadata.getLastModified());
            created = true;
        } else {
            if (!existingFileMetadata.isWritable()) {
                throw new PermissionDeniedException(location.getStorageURI());
            }

            if (truncate) {
                PackageLogger.LOGGER.finest("Truncate is true. Creating empty file metadata.");
                existingFileMetadata = emptyFileMetadata(location.getName());
                // Truncation replaces the listed entry with an empty one of size 0.
                parentFolder.addFile(existingFileMetadata);
            }
        }

        return buildOpenFile(location, existingFileMetadata, /*readOnly=*/false, created, truncate);
    }

    private ReferenceCountedOpenFile buildOpenFile(final Location location,
            final FileMetadata fileMetadata,
            final boolean readOnly, final boolean created, final boolean truncate)
            throws ProviderException {
        return new ReferenceCountedOpenFile(location, fOpenFileFactory.build(location,
                fOpenFileContentCache, fileMetadata, readOnly, created, truncate), readOnly);
    }

    private static FileMetadata toFileMetadata(final String name,
            final ReferenceCountedOpenFile file) throws ProviderException {
        return new FileMetadata(name, file.underlying().size(),
                new Date(file.underlying().lastModified()),
                file.underlying().isWritable());
    }

    private static FileMetadata emptyFileMetadata(final String name) {
        // Size 0, modified now, writable.
        return new FileMetadata(name, 0L, new Date(), true);
    }
}

package com.mathworks.storage.gds;

import com.mathworks.storage.gds.async.AsynchronousGDSRequester;
import com.mathworks.storage.gds.async.FutureGDSResponse;
import com.mathworks.storage.provider.FileMetadata;
import com.mathworks.storage.provider.PermissionDeniedException;
import com.mathworks.storage.provider.ProviderException;
import com.mathworks.storage.provider.ProviderIOException;
import com.mathworks.webservices.gds.model.fileaccess.FileContentReadRequest;
import com.mathworks.webservices.gds.model.fileaccess.FileContentReadResponse;
import com.mathworks.webservices.gds.model.fileaccess.FileContentWriteRequest;
import com.mathworks.webservices.gds.model.fileaccess.FileContentWriteResponse;
import com.mathworks.webservices.gds.model.fileaccess.FileCreateMode;
import com.mathworks.webservices.gds.model.fileaccess.FileHandleCloseOperation;
import com.mathworks.webservices.gds.model.fileaccess.FileHandleCloseRequest;
import com.mathworks.webservices.gds.model.fileaccess.FileHandleReadOnlyCreateRequest;
import com.mathworks.webservices.gds.model.fileaccess.FileHandleReadOnlyCreateResponse;
import com.mathworks.webservices.gds.model.fileaccess.FileHandleReadWriteCreateRequest;
import com.mathworks.webservices.gds.model.fileaccess.FileHandleReadWriteCreateResponse;

import java.nio.ByteBuffer;
import java.util.Date;
import java.util.Deque;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * provider file handle specific functionality of locking, caching, and reading/writing the data from/to GDS
 * <p/>
 * This class is thread safe
 */
public final class GDSIncrementalUpdateOpenFile implements GDSOpenFile {
    /**
     * Value returned by read when the requested position is at or past the current file size.
     */
    private static final long EOF = -1;

    private AsynchronousGDSRequester fAsynchronousGDSReadRequester; // used for read ops only
    /**
     * When the factory was not asked for parallel reads, this is the same instance as the read
     * requester.
     */
    private AsynchronousGDSRequester fAsynchronousGDSWriteRequester; // used for write ops only or read ops when disabled for reads

    private OpenFileContentCache fOpenFileContentCache;
    private OpenFileContent fOpenFileContent;

    private final Location fLocation;
    private String fFileHandleId;
    private AtomicBoolean fReadOnlyFileHandle = new AtomicBoolean(false);

    private FileMetadata fFileMetadata;
    /**
     * Decides at close whether the server handle is committed or aborted.
     */
    private boolean fDirty = false; //indicates if our cached copy of the file differs from the remotely cached as a result of a write or create operation

    private final Lock fLock = new ReentrantLock();

    /**
     * Each async write adds itself here and its completion callback removes it. The deque is
     * concurrent because callbacks run on requester threads.
     */
    private final Deque<FutureGDSResponse<FileContentWriteResponse>> fPendingWrites = new ConcurrentLinkedDeque<FutureGDSResponse<FileContentWriteResponse>>();
    /**
     * Holds the most recent async write failure, set from a requester thread. The next write or
     * append rethrows it, and close then aborts instead of committing.
     */
    private AtomicReference<ProviderException> fWriteException = new AtomicReference<ProviderException>();

    private MultiPartDownloader fDownloader;

    /**
     * Read once when the class loads and defaults to true. When it is false, fDownloader stays
     * null and reads never take the parallel path.
     */
    private static final boolean ENABLE_PARALLEL_DOWNLOADING = Boolean.parseBoolean(System.getProperty("com.mathworks.storage.gds.EnableParallelDownloading", "true"));

    public GDSIncrementalUpdateOpenFile(AsynchronousGDSRequester asynchronousReadGDSRequester,
                                        AsynchronousGDSRequester asynchronousWriteGDSRequester,
                                        OpenFileContentCache openFileContentCache,
                                        Location location, FileMetadata fileMetadata,
                                        boolean parallelRead, boolean create,
                                        boolean truncateAndUpdateRemoteNow) throws ProviderException {
        fAsynchronousGDSReadRequester = asynchronousReadGDSRequester;
        fAsynchronousGDSWriteRequester = asynchronousWriteGDSRequester;
        fOpenFileContentCache = openFileContentCache;
        fOpenFileContent = fOpenFileContentCache.get(location);
        fLocation = location;
        fFileMetadata = fileMetadata;
        if (ENABLE_PARALLEL_DOWNLOADING) {
            // The downloader is given this object's lock, so cache updates from download threads
            // and from this class are serialized.
            fDownloader = new MultiPartDownloader(fLocation, fOpenFileContent, fAsynchronousGDSReadRequester, fLock);
        }

        // A read-only handle is used when parallel reads were requested or the metadata says the
        // file can't be written.
        if (parallelRead || !isWritable()) {
            // when specified or when we can't obtain a Read/Write handle switch to using a read only file handle
            openReadOnly();
        } else {
            // With create false, UPDATE is requested rather than CREATE_OR_UPDATE.
            openReadWrite(create ? FileCreateMode.CREATE_OR_UPDATE : FileCreateMode.UPDATE, truncateAndUpdateRemoteNow);
        }
    }

    /**
     * Throws PermissionDeniedException if the metadata is not writable. Reopens only when the
     * handle is read-only or a truncate is asked for; an existing read/write handle is otherwise
     * kept.
     */
    @Override
    public void reopenReadWrite(boolean truncate) throws ProviderException {
        //an existing read only handle isn't going to allow writes and we've been asked to try to get a write file handle
        if (!isWritable()) {
            throw new PermissionDeniedException(fLocation.getStorageURI());
        } else if (fReadOnlyFileHandle.get() || truncate) { // our file handle is already Read/Write and we don't need to truncate in
            abortAndReopen(truncate);                       // order to support subsequent writes or our file handle is Read only.
        }
    }

    /**
     * The lock is held only for the open and EOF checks. The wait on the download chunk happens
     * outside fLock, which the downloader shares. This path returns only what the cache holds for
     * pos, so it may fill less than b.remaining().
     */
    private long read_parallel(ByteBuffer b, long pos) throws ProviderException {
        int startPos;
        fLock.lock();
        try {
            startPos = b.position();
            checkOpen();
            if (atEOF(pos)) {
                return EOF;
            }
        } finally {
            fLock.unlock();
        }

        // wait on a multi-part download if we have one going
        // don't need the chunk returned, we'll just read directly from the cache
        FileChunk chunk = fDownloader.waitOnAndRetrieveDownloadingChunk(pos);

        // read what we can cache and from there fill the result buffer
        if (readFromCache(b, pos) == 0) {
            // An empty cache hit means the bytes at pos are not cached, so the serial path fetches
            // them from the server.
            if (chunk != null) {
                chunk.abort(); // we're no longer interested in it.
            }
            //download whatever is missing and we don't have cached
            return read_serial(b, pos);
        } else {
            fOpenFileContentCache.refresh(fLocation);
            // Returns the position after the bytes copied: pos 100 with 50 bytes placed gives 150.
            return pos + positionChange(b, startPos);
        }
    }

    /**
     * Runs entirely under fLock. It loops until b is full or EOF is reached, so a read smaller
     * than the request means the file ended.
     */
    private long read_serial(ByteBuffer b, long pos) throws ProviderException {
        PackageLogger.LOGGER.finest("Reading " + b.remaining() + " bytes from " + fFileHandleId);
        fLock.lock();
        try {
            checkOpen();
            if (atEOF(pos)) {
                return EOF;
            }

            // read what we can cache and from there fill the result buffer
            int startPos = b.position();
            long currentPos = pos;
            long bytesRead = readFromCache(b, currentPos);
            currentPos += bytesRead;

            // read what we couldn't get from the cache and from there fill the result buffer
            // iteratively, until we have the buffer full or we've reached EOF
            while (b.remaining() > 0 && !atEOF(currentPos)) {
                // Each server request asks for at most 1 MiB; the loop continues from the returned
                // content length.
                bytesRead = readFromServerAndWriteToCache(b, currentPos);
                currentPos += bytesRead;
            }
            fOpenFileContentCache.refresh(fLocation);
            return pos + positionChange(b, startPos);

        } finally {
            fLock.unlock();
        }
    }

    @Override
    public long read(ByteBuffer b, long pos) throws ProviderException {
        // Parallel reads need a read-only handle, which is the only kind openReadOnly starts a
        // download for.
        if (ENABLE_PARALLEL_DOWNLOADING && fReadOnlyFileHandle.get()) {
            return read_parallel(b, pos);
        } else {
            return read_serial(b, pos);
        }
    }

    /**
     * Writing past the end first fills the gap with zeros. For example, with size 10 and pos 15,
     * five zero bytes go to offset 10 and then the data goes to 15.
     */
    @Override
    public long write(ByteBuffer b, long pos) throws ProviderException {
        // Backfill any data between the current end of file and our write position
        if (pos > fFileMetadata.getSize()) {
            // In writeToServer, size() is used to determine the actual file write location.
            // So be sure to use the local size, *not* doWrite(size(), ...)
            doWrite(ByteBuffer.wrap(new byte[(int) (pos - fFileMetadata.getSize())]), fFileMetadata.getSize());
        }
        return doWrite(b, pos);
    }

    /**
     * Server first, then cache, then metadata. writeToServer reads size() before
     * updateSizeAndLastModified changes it, so this order keeps the new-size calculation right.
     */
    public long doWrite(ByteBuffer b, long pos) throws ProviderException {
        PackageLogger.LOGGER.finest("Writing " + b.remaining() + " bytes to " + fFileHandleId + "(" + fLocation + ")");
        fLock.lock();
        try {
            checkOpen();
            checkWriteException();

            checkWritableFileHandle();

            // write to server and then write to the cache
            int startPos = b.position();
            // Consumes b, so writeToCache works from a rewound duplicate.
            long size = writeToServer(b, pos);
            writeToCache(b, pos);
            // update file size and last change date
            updateSizeAndLastModified(size);
            fOpenFileContentCache.refresh(fLocation);
            return pos + positionChange(b, startPos);
        } finally {
            fLock.unlock();
        }
    }

    /**
     * The server appends with no start location. appendToCache writes at the old size, so it must
     * run before the size is updated.
     */
    @Override
    public long append(ByteBuffer b) throws ProviderException {
        PackageLogger.LOGGER.finest("Appending " + b.remaining() + " bytes to " + fFileHandleId);
        fLock.lock();
        try {
            checkOpen();
            checkWriteException();

            checkWritableFileHandle();

            // Write to server, then to cache
            long size = appendToServer(b);
            appendToCache(b);
            fOpenFileContentCache.refresh(fLocation);
            // Update size and last change data
            return updateSizeAndLastModified(size);
        } finally {
            fLock.unlock();
        }
    }

    @Override
    public long size() throws ProviderException {
        fLock.lock();
        try {
            return fFileMetadata.getSize();
        } finally {
            fLock.unlock();
        }
    }

    @Override
    public long lastModified() throws ProviderException {
        fLock.lock();
        try {
            return fFileMetadata.getLastModified();
        } finally {
            fLock.unlock();
        }
    }

    @Override
    public FileMetadata getMetadata() {
        fLock.lock();
        try {
            return fFileMetadata;
        } finally {
            fLock.unlock();
        }
    }

    @Override
    public boolean isWritable() throws ProviderException {
        fLock.lock();
        try {
            return fFileMetadata.isWritable();
        } finally {
            fLock.unlock();
        }
    }

    @Override
    public boolean close() throws ProviderException {
        PackageLogger.LOGGER.finest("Closing " + fFileHandleId + "(" + fLocation + ")");

        // Only the most recently queued write is awaited. A failure is not thrown here; it shows
        // up through hasWriteException.
        flushAllPendingWrites();

        try {
            if (fDirty && !hasWriteException()) {
                // Commit changes to the server
                doClose(FileHandleCloseOperation.COMMIT_CHANGES);
            } else {
                // Discard changes on the server
                doClose(FileHandleCloseOperation.ABORT_CHANGES);
            }
        } finally {
            // wrap up our parallel downloading thread pool, also when the close request failed
            fLock.lock();
            try {
                // tell all async requester threads we want to stop new/cancel all current actions
                fAsynchronousGDSReadRequester.stop();
                // The two fields can refer to the same requester, and it is stopped only once.
                if (fAsynchronousGDSReadRequester != fAsynchronousGDSWriteRequester) {
                    fAsynchronousGDSWriteRequester.stop();
                }
                if (fDownloader != null)  {
                    // stop the download thread pool
                    fDownloader.shutdown();
                }
            } catch (InterruptedException e) {
                // Restores the interrupt status so callers can still see it.
                Thread.currentThread().interrupt();
            } finally {
                fLock.unlock();
            }
        }

        return fDirty;
    }

    private static int positionChange(ByteBuffer b, int startPos) {
        return b.position() - startPos;
    }

    private boolean atEOF(long pos) {
        return pos >= fFileMetadata.getSize();
    }

    /**
     * Changes made through the current handle are discarded before the new read/write handle is
     * opened.
     */
    private void abortAndReopen(boolean truncate) throws ProviderException {
        assert isOpen() : "File is not open.";
        fLock.lock();
        try {
            // aborting, stop any running parallel downloads
            if (fDownloader != null) {
                fDownloader.abort();
            }

            //aborts the current file handle and opens a new one.
            PackageLogger.LOGGER.finest("Aborting current file handle and opening new handle.");
            doClose(FileHandleCloseOperation.ABORT_CHANGES);
            //if we're switching to a writable handle we'll need to use our write requester from now on
            if (fReadOnlyFileHandle.get()) {
                fAsynchronousGDSReadRequester.stop();
                fAsynchronousGDSReadRequester = fAsynchronousGDSWriteRequester;
            }
            // Reopening always uses CREATE_OR_UPDATE, whatever mode the constructor used.
            openReadWrite(FileCreateMode.CREATE_OR_UPDATE, truncate);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            fLock.unlock();
        }
    }

    private void openReadOnly() throws ProviderException {
        assert !isOpen() : "File is already open.";

        FileHandleReadOnlyCreateRequest request =
                new FileHandleReadOnlyCreateRequest().withResource(fLocation.getResource());
        long fileSize;
        boolean fileSizeMatchesCache = true;

        fLock.lock();
        try {
            FutureGDSResponse<FileHandleReadOnlyCreateResponse> fr = fAsynchronousGDSReadRequester.submit(request, fLocation);
            //block until the new handle has been opened
            FileHandleReadOnlyCreateResponse response = fr.awaitResponse();
            fFileHandleId = response.getFileHandleId();
            fReadOnlyFileHandle.set(true);

            fileSize = response.getFileSize();
            updateSize(fileSize);
            //find out if we need to fill up the cache at the same time
            fileSizeMatchesCache = fileSize == fOpenFileContent.getBytesCached();
        } finally {
            fLock.unlock();
        }

        PackageLogger.LOGGER.finest("Opened ReadOnly file handle " + fFileHandleId + " for " + fLocation);

        if (ENABLE_PARALLEL_DOWNLOADING && !fileSizeMatchesCache) {
            //if there's leftover stuff in the cache and it's not yet the right size then invalidate the cache's existing content.
            if (fOpenFileContent.getBytesCached() > 0) {
                fOpenFileContentCache.invalidate(fLocation);
                fOpenFileContent = fOpenFileContentCache.get(fLocation);
            }

            // note: done *after* creating the file handle since the download uses the file handle id.
            fDownloader.triggerDownload(fileSize, fFileHandleId);
        }
    }

    private void openReadWrite(FileCreateMode mode, boolean truncate) throws ProviderException {
        assert !isOpen() : "File is already open.";

        FileHandleReadWriteCreateRequest request =
                new FileHandleReadWriteCreateRequest()
                        .withResource(fLocation.getResource())
                        .withContentType("application/octet-stream") // Default content type
                        .withCreateMode(mode)
                        .withTruncate(truncate);

        FutureGDSResponse<FileHandleReadWriteCreateResponse> fr = fAsynchronousGDSWriteRequester.submit(request, fLocation);
        //block until the new handle has been opened
        FileHandleReadWriteCreateResponse response = fr.awaitResponse();
        fFileHandleId = response.getFileHandleId();
        //regardless of what the server responded with, if we asked for truncation then the file is dirty
        fDirty = response.getFileCreated() || truncate;
        fReadOnlyFileHandle.set(false);

        updateSize(response.getFileSize());

        PackageLogger.LOGGER.finest("Opened ReadWrite file handle " + fFileHandleId + " for " + fLocation);
    }

    /**
     * Blocks until the server answers, so close errors are thrown here. Clearing the handle id
     * makes isOpen false.
     */
    private void doClose(FileHandleCloseOperation operation) throws ProviderException {
        PackageLogger.LOGGER.finest("Closing " + fFileHandleId + " (" + operation + ") corresponding to " + fLocation);


        FileHandleCloseRequest request = new FileHandleCloseRequest()
                .withFileHandleId(fFileHandleId)
                .withOperation(operation);
        //block on the response to deal with potential write exceptions here
        if (fReadOnlyFileHandle.get()) {
            //closing a read only filehandle is on the read executor
            fAsynchronousGDSReadRequester.submit(request, fLocation).awaitResponse();
        } else {
            fAsynchronousGDSWriteRequester.submit(request, fLocation).awaitResponse();
        }

        PackageLogger.LOGGER.finest("Closed " + fFileHandleId);
        fFileHandleId = null;
    }

    /**
     * Marks the file dirty. lastModified comes from the local clock in milliseconds.
     */
    private long updateSizeAndLastModified(long size) {
        fFileMetadata.setSize(size);
        fFileMetadata.setLastModified(new Date().getTime());
        fDirty = true;

        return size;
    }

    private void updateSize(long size) {
        fFileMetadata.setSize(size);
    }

    private void writeToCache(ByteBuffer b, long pos) {
        // The duplicate leaves b's position alone; rewind starts the copy at buffer index 0.
        ByteBuffer writttenContent = b.duplicate();
        writttenContent.rewind();
        fOpenFileContent.write(writttenContent, pos);
    }

    private void appendToCache(ByteBuffer b) {
        ByteBuffer writttenContent = b.duplicate();
        writttenContent.rewind();
        fOpenFileContent.write(writttenContent, fFileMetadata.getSize());
    }

    private int readFromCache(ByteBuffer b, long pos) {
        return fOpenFileContent.read(b, pos);
    }

    private long appendToServer(ByteBuffer b) throws ProviderException {
        int bytesToWrite = b.remaining();

        ByteBuffer[] scatteredBuffers = scatterWrites(b);
        for (ByteBuffer scatter : scatteredBuffers) {
            FileContentWriteRequest req = fileContentWriteRequest(scatter);
            submitAsyncWrite(req);
        }
        // New size is the old size plus the bytes appended: 100 plus 30 gives 130.
        return size() + bytesToWrite;
    }

    private long writeToServer(ByteBuffer b, long pos) throws ProviderException {
        int bytesToWrite = b.remaining();

        ByteBuffer[] scatteredBuffers = scatterWrites(b);
        long currentWritePosition = pos;
        for (ByteBuffer scatter : scatteredBuffers) {
            FileContentWriteRequest req = fileContentWriteRequest(scatter, currentWritePosition);
            // Each piece starts where the previous one ended. For 2.5 MiB at pos 0, the pieces
            // start at 0, 1048576 and 2097152.
            currentWritePosition += req.getContent().length;
            submitAsyncWrite(req);
        }
        // A write inside the file does not shrink it: with size 100, a 10-byte write at 20 keeps
        // the size at 100.
        return Math.max(size(), pos + bytesToWrite);
    }

    /**
     * On failure, the callback cancels every other pending write and records the exception for the
     * next write or append.
     */
    private void submitAsyncWrite(final FileContentWriteRequest request) throws ProviderException {
        final FutureGDSResponse<FileContentWriteResponse> f = fAsynchronousGDSWriteRequester.submit(request, fLocation);
        f.addCompletionCallback(
                new FutureGDSResponse.CompletionCallback() {
                    @Override
                    public void onCompleted() {
                        try {
                            f.awaitResponse();
                        } catch (CancellationException ce) {
                            // pass, when the write requester shuts down or something goes wrong it will cancel the pending
                            // requests.
                        } catch (ProviderException pe) {
                            // capture the write exception and bubble it up. there isn't much we can
                            // do at this point other than cancel the rest of the pending writes and bubble
                            // up the exception the next time an action is performed on this file.
                            cancelAllPendingWrites();
                            fWriteException.set(pe);
                        } catch (Throwable t) {
                            cancelAllPendingWrites();
                            fWriteException.set(new ProviderIOException(fLocation.getStorageURI(), t));
                        } finally {
                            fPendingWrites.remove(f);
                        }
                    }
                });
        fPendingWrites.addLast(f);
    }

    /**
     * Cancel all pending writes and clear the queue for an aborted write
     */
    private void cancelAllPendingWrites() {
        // Drains the deque, cancelling each future with interruption allowed.
        FutureGDSResponse<FileContentWriteResponse> pendingFileWriteRequest = fPendingWrites.pollFirst();
        while (pendingFileWriteRequest != null) {
            pendingFileWriteRequest.cancel(true);
            pendingFileWriteRequest = fPendingWrites.pollFirst();
        }
    }

    /**
     * wait for the last pending write request to complete
     */
    private void flushAllPendingWrites() {
        FutureGDSResponse<FileContentWriteResponse> fileWriteRequest = fPendingWrites.peekLast();
        if (fileWriteRequest != null) {
            try {
                fileWriteRequest.awaitResponse();
            } catch (ProviderException e) {
                // pass, if a write request fails then fPendingWrites will get cleaned up
            } catch (CancellationException ce) {
                PackageLogger.LOGGER.finest("fPendingWrites cancelled while flushAllPendingWrites was awaiting response.");
            }
        }
    }

    // requests are split into 1 MiB pieces
    private static ByteBuffer[] scatterWrites(ByteBuffer b) {
        // 1048576 bytes is 1 MiB per request.
        return ByteBufferUtils.scatter(b, 1048576);
    }

    /**
     * The whole response is cached even when b can take only part of it. Returns the server's
     * content length, not the number of bytes copied into b.
     */
    private int readFromServerAndWriteToCache(ByteBuffer b, long pos) throws ProviderException {
        FileContentReadRequest request = new FileContentReadRequest()
                .withFileHandleId(fFileHandleId)
                .withStartLocation(pos)
                .withLength(1048576);
        FutureGDSResponse<FileContentReadResponse> fr = fAsynchronousGDSReadRequester.submit(request, fLocation);
        FileContentReadResponse response = fr.awaitResponse();
        ByteBuffer responseContent = ByteBuffer.wrap(response.getResponseBody());

        // Write what we just read to the cache
        writeToCache(responseContent, pos);

        // Copy that same data into b
        responseContent.rewind();
        ByteBufferUtils.copy(responseContent, b);

        return response.getContentLength();
    }

    /**
     * Copies b's remaining bytes and advances b's position to its limit.
     */
    private FileContentWriteRequest fileContentWriteRequest(ByteBuffer b) {
        byte[] content = new byte[b.remaining()];
        b.get(content);

        return
                new FileContentWriteRequest()
                        .withFileHandleId(fFileHandleId)
                        .withContent(content);
    }

    private FileContentWriteRequest fileContentWriteRequest(ByteBuffer b, long pos) {

        return fileContentWriteRequest(b).withStartLocation(pos);
    }

    private void checkWritableFileHandle() {
        if (fReadOnlyFileHandle.get()) {
            throw new IllegalStateException("File Handle is read only.");
        }
    }

    private boolean isOpen() {
        return fFileHandleId != null;
    }

    private void checkOpen() {
        if (!isOpen()) {
            throw new IllegalStateException("File is not open.");
        }
    }

    private void checkWriteException() throws ProviderException {
        ProviderException we = fWriteException.get();
        if (we != null) {
            throw we;
        }
    }

    private boolean hasWriteException() {
        return fWriteException.get() != null;
    }
}

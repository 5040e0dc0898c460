/*
 * Manages one slot of a multi-part download. A slot reads a window of bytes from an open GDS file
 * handle asynchronously and writes the reply into the shared OpenFileContent at the matching file
 * offset. readChunkFromServerAsync submits the read, and a completion callback writes the data and
 * counts down a latch that awaitCacheFill waits on for up to five seconds. reprovision moves the
 * slot forward by MAX_CHUNKS payloads for the next round, so a fixed set of slots can cover the
 * file in strides. abort cancels the pending future, releases waiters and marks the slot as
 * interrupted.
 */
package com.mathworks.storage.gds;

import com.mathworks.storage.gds.async.AsynchronousGDSRequester;
import com.mathworks.storage.gds.async.FutureGDSResponse;
import com.mathworks.storage.provider.ProviderException;
import com.mathworks.webservices.gds.model.fileaccess.FileContentReadRequest;
import com.mathworks.webservices.gds.model.fileaccess.FileContentReadResponse;

import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;

public class FileChunk {

    private final long fFileSize;
    /**
     * Starts at READ_PAYLOAD and is only ever reduced, for the last window of the file.
     */
    private int fChunkSize;
    private long fFileRelativeOffset;
    private final String fFileHandleId;
    private final Location fLocation;
    private final AsynchronousGDSRequester fAsynchronousGDSRequester;
    /**
     * The most recent future; doAbort cancels it.
     */
    FutureGDSResponse<FileContentReadResponse> fFutureFileChunk;
    private final OpenFileContent fOpenFileContent;
    private final Lock fLock;
    private CountDownLatch fCacheFilledLatch = new CountDownLatch(1);
    private AtomicBoolean fWasInterrupted = new AtomicBoolean(false);
    private FileContentReadRequest fRequest;


    public FileChunk(long fullFileSize, long fileRelativeOffset,
                     String fileHandleId, Location location,
                     AsynchronousGDSRequester asyncGDSRequester,
                     OpenFileContent openFileContent, Lock pagingLock) {
        fFileSize = fullFileSize;
        fChunkSize = MultiPartDownloader.READ_PAYLOAD;
        // An offset past the end is only logged; the window arithmetic below then gives a negative
        // chunk size.
        if (fileRelativeOffset > fFileSize) {
            PackageLogger.LOGGER.severe("Offset of file chunk is greater than filesize for location " + location + ". " + GDSOriginIdProperty.getProperty());
        }
        // Clamps the last window to the end of the file: with a file of 10 bytes, offset 8 and a
        // payload of 4, the chunk becomes 2 bytes.
        if (fileRelativeOffset + fChunkSize > fFileSize) {
            fChunkSize = (int) (fFileSize - fileRelativeOffset);
        }
        fFileRelativeOffset = fileRelativeOffset;
        fFileHandleId = fileHandleId;
        fLocation = location;
        fAsynchronousGDSRequester = asyncGDSRequester;
        fOpenFileContent = openFileContent;
        fLock = pagingLock;
    }

    public void abort() {
        doAbort();
    }

    public boolean wasInterrupted() {
        return fWasInterrupted.get();
    }

    public void reprovision() {
        // Each slot jumps over the windows owned by all slots: with MAX_CHUNKS slots, slot k next
        // reads at k plus MAX_CHUNKS payloads, and so on.
        fFileRelativeOffset = fFileRelativeOffset + (MultiPartDownloader.MAX_CHUNKS * MultiPartDownloader.READ_PAYLOAD);
        // Past the end of the file the latch is not replaced, so a later awaitCacheFill returns at
        // once on the already released latch.
        if (fFileRelativeOffset < fFileSize) {
            if (fFileRelativeOffset + fChunkSize > fFileSize) {
                fChunkSize = (int) (fFileSize - fFileRelativeOffset);
            }
            fCacheFilledLatch = new CountDownLatch(1);
        }
    }

    /**
     * synchronized together with doAbort, so an abort cannot run between building the request and
     * storing its future.
     */
    public synchronized void readChunkFromServerAsync() {
        if (fFileSize > 0) {
            fRequest = new FileContentReadRequest()
                    .withFileHandleId(fFileHandleId)
                    .withStartLocation(fFileRelativeOffset)
                    .withLength(fChunkSize);

            // The callback keeps this round's offset and latch, so a reply that arrives after a
            // reprovision is written where it was asked for and releases only its own round.
            final long offset = fFileRelativeOffset;
            final CountDownLatch latch = fCacheFilledLatch;
            // The shared paging lock serialises submission with the other users of that lock.
            fLock.lock();
            try {
                final FutureGDSResponse<FileContentReadResponse> future = fAsynchronousGDSRequester.submit(fRequest, fLocation);
                fFutureFileChunk = future;
                future.addCompletionCallback(new FutureGDSResponse.CompletionCallback() {
                    @Override
                    public void onCompleted() {
                        readResponseAndWriteToCache(future, offset, latch);
                    }
                });
            } catch (ProviderException e) {
                // Releases waiters at once when submission fails, as no callback will ever run for
                // this round.
                fCacheFilledLatch.countDown();
            } finally {
                fLock.unlock();
            }
        }
    }

    private void writeToCache(ByteBuffer byteBuffer, long offset) {
        ByteBuffer dup = byteBuffer.duplicate();
        dup.rewind();
        fOpenFileContent.write(dup, offset);
    }

    /**
     * Runs when the future completes. It counts the latch down on success and on failure alike, so
     * awaitCacheFill never waits on a failed read longer than needed.
     */
    private void readResponseAndWriteToCache(FutureGDSResponse<FileContentReadResponse> future, long offset, CountDownLatch latch) {
        boolean wasInterrupted = false;
        try {
            writeToCache(ByteBuffer.wrap(future.get().getResponseBody()), offset);
        } catch (InterruptedException e) {
            wasInterrupted = true;
        } catch (ExecutionException e) {
            // a failed read leaves the cache unfilled
        }
        // Counted down after the write, so a waiter released by the latch finds the bytes already
        // in the cache.
        latch.countDown();
        if (wasInterrupted) {
            // Restores the interrupt flag that future.get() cleared, so code further up still sees
            // it.
            Thread.currentThread().interrupt();
        }
    }

    public void awaitCacheFill() {
        try {
            // The boolean result of the timed await is ignored, so the method returns after five
            // seconds whether or not the data arrived.
            fCacheFilledLatch.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private synchronized void doAbort() {
        if (fFutureFileChunk != null) {
            // Wishful thinking that the backed Future has meaningful cancel support
            fFutureFileChunk.cancel(true);
        }
        // Releases anyone waiting in awaitCacheFill even though no data was written, and records
        // the abort for wasInterrupted.
        fCacheFilledLatch.countDown();
        fWasInterrupted.set(true);
    }
}

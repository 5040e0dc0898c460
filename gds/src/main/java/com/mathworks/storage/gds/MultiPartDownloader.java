package com.mathworks.storage.gds;

import com.mathworks.storage.gds.async.AsynchronousGDSRequester;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.Lock;

/**
 * Fetches up to MAX_CHUNKS chunks of READ_PAYLOAD bytes from the start of the file on one
 * background thread.
 */
public final class MultiPartDownloader {

    private final Location fLocation;
    private final OpenFileContent fOpenFileContent;
    private AsynchronousGDSRequester fAsynchronousGDSReadRequester;
    private final Lock fLock;

    private final ExecutorService fDownloadExecutor;
    ArrayList<FileChunk> fFileChunks;

    private final Map<Integer, FileChunk> fReprovisionMap = new HashMap<Integer, FileChunk>();

    /**
     * Both limits can be overridden by system properties, read once at class load.
     */
    public static final int READ_PAYLOAD = java.lang.Integer.getInteger(
                                               "com.mathworks.storage.gds.ReadPayload", 1 << 20); //1mb

    public static final int MAX_CHUNKS = java.lang.Integer.getInteger(
                                             "com.mathworks.storage.gds.MaxDownloadChunks", 25); // max ~ 25mb

    public MultiPartDownloader(final Location location,
                               final OpenFileContent openFileContent,
                               final AsynchronousGDSRequester asynchronousGDSReadRequester,
                               final Lock fileContentLock) {
        fLocation = location;
        fOpenFileContent = openFileContent;
        fAsynchronousGDSReadRequester = asynchronousGDSReadRequester;

        fLock = fileContentLock;
        fDownloadExecutor = Executors.newSingleThreadExecutor();
    }

    /**
     * Returns the index of the READ_PAYLOAD-sized chunk, counted from position 0, that contains {@code position}.
     */
    public int getAssociatedChunkIndex(final long position) {
        // position lies in the first chunk
        if (position < READ_PAYLOAD) {
            return 0;
        } else {
            // With the 1 MiB default, position 1048575 gives 0 and position 3145728 gives 3.
            return (int)(position / READ_PAYLOAD);
        }
    }

    /**
     * A size of 0 or less starts no download, so fFileChunks stays null.
     */
    public void triggerDownload(final long fileSize, final String fileHandleId) {

        if (fileSize > 0) {
            final Runnable task = new Runnable() {
                @Override
                public void run() {
                    // run async
                    download(fileSize, fileHandleId);
                }
            };
            fDownloadExecutor.submit(task);
        }
    }

    /**
     * Creates a new FileChunk for the given offset, appends it to the list of chunks and returns it.
     */
    private FileChunk addAndRetrieveChunk(final String fileHandleId, final long fileSize, final long offset) {
        final FileChunk chunk = new FileChunk(fileSize, offset, fileHandleId, fLocation, fAsynchronousGDSReadRequester, fOpenFileContent, fLock);
        fFileChunks.add(chunk);
        return chunk;
    }

    // Called asynchronously for asynchronous download
    // This method only populates chunks in the cache. Coordination of these chunks must be performed elsewhere.
    private void download(final long fileSize, final String fileHandleId) {

        // This is a ceiling division. A 2.5 MiB file with a 1 MiB payload gives 3 chunks.
        // triggerDownload only submits when fileSize > 0, so fileSize - 1 is never negative.
        final int numOfChunks = 1 + (int)((fileSize - 1) / READ_PAYLOAD);
        final int maxChunks = numOfChunks > MAX_CHUNKS ? MAX_CHUNKS : numOfChunks;

        fLock.lock();
        try {
            // The list is built completely under fLock, so readers that check it under the same
            // lock never see a partial list.
            fFileChunks = new ArrayList<FileChunk>(maxChunks);
            long offset = 0;
            // always download the maximum amount of chunks possible
            for (int i = 0; i < maxChunks; i++) {

                final FileChunk chunk = addAndRetrieveChunk(fileHandleId, fileSize, offset);
                chunk.readChunkFromServerAsync();
                // Offsets are consecutive payload boundaries: 0, 1 MiB, 2 MiB, and so on.
                offset += READ_PAYLOAD;
            }
        } finally {
            fLock.unlock();
        }

    }

    /**
     * Runs with fLock held, which also guards fReprovisionMap. Each slot is recorded once. When
     * MAX_CHUNKS distinct slots have been read, every recorded chunk is reprovisioned and fetched
     * again, and the record starts over.
     */
    private void handleReprovisioning(final int chunkIndex, final FileChunk chunk) {
        if (!fReprovisionMap.containsKey(chunkIndex)) {
            // put chunk in map so we don't reprovision again
            fReprovisionMap.put(chunkIndex, chunk);
            // if the map contains MAX_CHUNKS then the next consequent chunk does not
            // exist in the cache and needs to be re-downloaded

            if (fReprovisionMap.size() == MAX_CHUNKS) {
                // reprovision the chunks and download them asynchronously
                for (final Map.Entry<Integer, FileChunk> entry : fReprovisionMap.entrySet()) {
                    final FileChunk value = entry.getValue();
                    value.reprovision();
                    value.readChunkFromServerAsync();
                }
                fReprovisionMap.clear();
            }
        }
    }

    public FileChunk waitOnAndRetrieveDownloadingChunk(final long requestedPosition) {
        // Given our offset, see if we can retrieve the chunk if downloading from the server.
        // Using modulus to determine which chunk to retrieve. Assumes
        // MAX CHUNK access is linear. We get the chunk from out of the list - which may be null.

        FileChunk chunk = null;
        // Chunk slots are reused in a cycle: with MAX_CHUNKS 25, chunk index 27 maps to slot 2.
        // The result is null when no download has started or the slot was never created.
        final int associatedDownloadingChunkIndex = getAssociatedChunkIndex(requestedPosition) % MAX_CHUNKS;
        fLock.lock();
        try {
            if ((fFileChunks != null) && (associatedDownloadingChunkIndex < fFileChunks.size())) {
                chunk = fFileChunks.get(associatedDownloadingChunkIndex);
            }
            // Avoid waiting on known interruption. Otherwise; wait for an in-memory fill. Once line is filled; reprovision and download the chunk again

            // then wait until the chunk has been filled into the cache.
            if ((chunk != null) && (!chunk.wasInterrupted())) {

                chunk.awaitCacheFill();
                // record the chunk; once all MAX_CHUNKS chunks have been read they are reprovisioned
                // and downloaded again
                handleReprovisioning(associatedDownloadingChunkIndex, chunk);
            }
        } finally {
            fLock.unlock();
        }
        return chunk;
    }

    /**
     * shutdownNow interrupts the running download task. Chunks already issued are stopped only by
     * abort().
     */
    public void shutdown() {
        // try to terminate downloads immediately
        fDownloadExecutor.shutdownNow();
    }

    public void abort() {

        // This does nothing until download() has built the chunk list. fLock keeps download()
        // from adding chunks while they are aborted.
        fLock.lock();
        try {
            if (fFileChunks != null) {
                for (final FileChunk chunk : fFileChunks) {
                    chunk.abort();
                }
            }
        } finally {
            fLock.unlock();
        }
    }
}

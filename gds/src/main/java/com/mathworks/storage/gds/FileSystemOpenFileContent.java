/*
 * Caches an open file's content in a temp file under a configurable root and keeps a CachedRanges
 * record of which byte ranges have been written. write and read both hold one ReentrantLock and
 * open a short-lived channel per call. Through openChannel, the temp file is recreated when it is
 * missing, and the ranges are reset whenever the file is empty. Any I/O failure deletes the local
 * file instead of throwing. As a result, read reports zero bytes and the data must be fetched
 * again. invalidate deletes the file and clears the ranges under the same lock.
 */
package com.mathworks.storage.gds;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.EnumSet;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;

/**
 * Implementation of OpenFileContent using a temp file.
 */
public final class FileSystemOpenFileContent implements OpenFileContent {
    /**
     * Read once, when the class loads; the system property wins over java.io.tmpdir.
     */
    private static final Path CACHE_ROOT =
            Paths.get(System.getProperty("com.mathworks.storage.gds.FileBackedContentCacheRoot", System.getProperty("java.io.tmpdir")));
    private final Path fCacheRoot;
    private final Location fLocation;
    private final CachedRanges fCachedRanges = new CachedRanges();
    private final Lock fLock = new ReentrantLock();
    private Path fLocalPath;

    /**
     * Total size of the partition holding the cache root, not the space this cache uses.
     */
    public static long getTotalSpace() {
        return CACHE_ROOT.toFile().getTotalSpace();
    }

    public FileSystemOpenFileContent(Location location) {
        fLocation = location;
        fCacheRoot = CACHE_ROOT;
        PackageLogger.LOGGER.finest("Putting open files under " + fCacheRoot);
    }

    public FileSystemOpenFileContent(final Location location, final Path cacheRoot) {
        fLocation = location;
        fCacheRoot = cacheRoot;
    }

    @Override
    public void write(final ByteBuffer byteBuffer, long offset) {
        fLock.lock();
        try {
            try (final SeekableByteChannel byteChannel = openChannel(StandardOpenOption.WRITE)) {
                // Writing at an offset past the current end leaves a gap in the file, which
                // CachedRanges does not mark as cached.
                final int bytesWritten = byteChannel.position(offset).write(byteBuffer);
                // Records only what the channel actually wrote, which may be less than the buffer
                // held.
                fCachedRanges.put(offset, bytesWritten);
                PackageLogger.LOGGER.finest("Written " + bytesWritten + " bytes at offset " + offset);
            }
        }
        catch (final IOException e) {
            // A failed write drops the whole local file, so no partially written range can later
            // be read as valid.
            invalidateLocalFile();
            PackageLogger.LOGGER.log(Level.WARNING, "Write to cache failed.", e);
        }
        finally {
            fLock.unlock();
        }
    }


    @Override
    public int read(final ByteBuffer byteBuffer, final long offset) {
        PackageLogger.LOGGER.finest("Requested " + byteBuffer.remaining() + " bytes from offset " + offset);
        fLock.lock();  // Lock so that we don't invalidate mid-read
        try {
            int bytesRead = 0;
            // Treated as the number of cached bytes starting at offset; zero or less means a miss,
            // and the caller's buffer is left untouched.
            final long availableFrom = fCachedRanges.availableFrom(offset);
            if (availableFrom > 0) {
                // The slice shares content with the caller's buffer but has its own limit, so
                // capping it does not alter the caller's limit.
                final ByteBuffer slice = byteBuffer.slice();
                // E.g. 100 cached bytes and a buffer with 4096 remaining give a slice limit of
                // 100, so no uncached bytes are read.
                slice.limit((int) Math.min(availableFrom, slice.remaining()));

                bytesRead = readCacheFile(slice, offset);

                // Advance the position of the original buffer if able
                byteBuffer.position(byteBuffer.position() + bytesRead);
            }
            PackageLogger.LOGGER.finest("Read " + bytesRead + " bytes from offset " + offset);
            return bytesRead;
        }
        finally {
            fLock.unlock();
        }
    }

    @Override
    public long getBytesCached() {
        // Read once: invalidate may clear the field at any time, as this does not take the lock.
        final Path localPath = fLocalPath;
        if (localPath != null) {
            try {
                // Files.size gives the file length, which also counts any gap left before the
                // highest write.
                return Files.exists(localPath) ? Files.size(localPath) : 0;
            } catch (final IOException ignored) {
            }
        }
        return 0;
    }

    private int readCacheFile(final ByteBuffer byteBuffer, final long offset) {
        try (final SeekableByteChannel byteChannel = openChannel(StandardOpenOption.READ)) {
            final int read = byteChannel.position(offset).read(byteBuffer);
            return read == -1 ? 0 : read; // A read at end of file returns -1, so map -1 to 0.
        }
        catch (final IOException e) {
            invalidateLocalFile();
            PackageLogger.LOGGER.log(Level.WARNING, "Read from cache failed.", e);
            return 0;
        }
    }


    /**
     * Locks so that invalidation never runs in the middle of a read or write; the file is deleted
     * first and the ranges are cleared after it.
     */
    public void invalidate() {
        fLock.lock();
        PackageLogger.LOGGER.finest("Invalidating OpenFileContent " + fLocation.toString());
        try {
            invalidateLocalFile();
            invalidateCachedRanges();
        } finally {
            fLock.unlock();
        }
    }

    private void invalidateLocalFile() {
        try {
            if (fLocalPath != null) {
                PackageLogger.LOGGER.info("Deleting content cached for "+fLocation+" from "+fLocalPath);
                Files.deleteIfExists(fLocalPath);
            }
        }
        catch (final IOException e) {
            PackageLogger.LOGGER.log(Level.WARNING, "Delete from cache failed.", e);
        }
        // Cleared even when the delete fails, so the next openChannel creates a new temp file.
        fLocalPath = null;
    }

    private void invalidateCachedRanges() {
        fCachedRanges.invalidate();
    }

    /**
     * Called only while fLock is held, by write directly and by read through readCacheFile, which
     * keeps fLocalPath updates consistent.
     */
    private SeekableByteChannel openChannel(final StandardOpenOption... options) throws IOException {

        // The file may have been deleted by others - create it if we need it
        if (fLocalPath == null || !Files.exists(fLocalPath)) {
            fLocalPath = createTempFile(fCacheRoot, fLocation);
        }

        // CREATE is always added to the caller's options, so a READ-only open also recreates a
        // missing file.
        final SeekableByteChannel seekableByteChannel = Files.newByteChannel(fLocalPath, EnumSet.of(StandardOpenOption.CREATE, options));

        // A new or emptied file cannot hold earlier ranges, so clearing them stops read from
        // trusting bytes that are not on disk.
        if (seekableByteChannel.size()==0) {
            // If we've just created an empty file, ensure previous cache ranges state is ignored
            invalidateCachedRanges();
        }

        return seekableByteChannel;
    }

    private static Path createTempFile(final Path root, final Location location) throws IOException {
        // The location name is URL-encoded so that it forms a legal file-name prefix, e.g. a space
        // becomes a plus sign, and it is cut to at most 32 characters. createTempFile then adds a
        // unique part and the .cache suffix.
        final String encodedName = URLEncoder.encode(location.getName(), "UTF-8");
        final int prefixLength = Math.min(encodedName.length(), 32);
        return Files.createTempFile(root, encodedName.substring(0, prefixLength), ".cache");
    }

}

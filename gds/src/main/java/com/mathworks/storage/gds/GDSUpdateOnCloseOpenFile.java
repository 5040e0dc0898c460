/*
 * Keeps a local temporary copy of one remote GDS file, serves reads and writes from it, and pushes
 * the whole content back to the server on close when needed. The constructor creates the temp file
 * under CACHE_ROOT and either downloads the remote content or, for a new or rewritten file, only
 * checks that the location is valid. Writes, appends and truncation mark the copy dirty. Close
 * stores the size and last-modified time in the metadata, uploads through a create or update
 * request when the copy is dirty or the file is new, then closes the channel and deletes the temp
 * file. One reentrant lock guards the channel, the dirty flag and the metadata.
 */
package com.mathworks.storage.gds;

import com.mathworks.storage.gds.requests.WrappedFileCreateRequest;
import com.mathworks.storage.gds.requests.WrappedFileReadRequest;
import com.mathworks.storage.gds.requests.WrappedFileUpdateRequest;
import com.mathworks.storage.gds.requests.WrappedGDSRequest1;
import com.mathworks.storage.provider.FileMetadata;
import com.mathworks.storage.provider.PermissionDeniedException;
import com.mathworks.storage.provider.ProviderErrorCode;
import com.mathworks.storage.provider.ProviderException;
import com.mathworks.storage.provider.ProviderIOException;
import com.mathworks.webservices.gds.FileAccess;
import com.mathworks.webservices.gds.model.Resource;
import com.mathworks.webservices.gds.model.fileaccess.FileAttributesReadRequest;
import com.mathworks.webservices.gds.model.fileaccess.FileAttributesReadResponse;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.FileTime;
import java.util.Date;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;

/**
 * Downloads whole file to temporary file. When closed, uploads the whole file back up again.
 */
public final class GDSUpdateOnCloseOpenFile implements GDSOpenFile {

  /**
   * Read once at class load: the property value if set, otherwise the JVM temp directory.
   */
  private static final Path CACHE_ROOT = Paths.get(System.getProperty("com.mathworks.storage.gds.FileBackedContentCacheRoot", System.getProperty("java.io.tmpdir")));
  /**
   * A write whose end offset would exceed this many bytes fails with FileTooLarge; ending exactly
   * at 16777216 is allowed.
   */
  private static final long MAX_FILE_SIZE = 16777216; // 16MB

  private final GDSRequester fGdsRequester;
  private final Location fLocation;
  private final Path fLocalFilePath;
  private final SeekableByteChannel fChannel;
  private final Lock fLock = new ReentrantLock();

  private FileMetadata fFileMetadata;
  /**
   * Set by any write, append or truncate and never cleared, so a single change makes close upload.
   */
  private boolean fDirty = false;
  /**
   * Also makes close upload, through a create request, even when nothing was written.
   */
  private final boolean fCreateNewFile;

  static {
    PackageLogger.LOGGER.finest("Putting open files under " + CACHE_ROOT);
  }

  public GDSUpdateOnCloseOpenFile(final GDSRequester gdsRequester,
                                  final Location forLocation,
                                  final FileMetadata requestOriginalFileMetadata,
                                  boolean createNewFile,
                                  boolean reopenForWrite) throws ProviderException {
    fGdsRequester = gdsRequester;
    fLocation = forLocation;
    fFileMetadata = requestOriginalFileMetadata;

    // If we created the location or reopened in write mode, don't bother pulling the content
    try {
      // The location name becomes the temp-file prefix, with a generated suffix so that each open
      // gets a new local file.
      fLocalFilePath = Files.createTempFile(CACHE_ROOT, forLocation.getName(), ".cache");
      fChannel = Files.newByteChannel(fLocalFilePath, StandardOpenOption.READ, StandardOpenOption.WRITE);
      try {
        // A new or rewritten file does not need the remote content, so only the location is
        // checked.
        if (createNewFile || reopenForWrite) {
          checkLocationIsValid(forLocation);
        } else {
          // Initialize the local file from the one on the server
          initializeContentFromServer();
          // Copies the server's modification time onto the temp file, so an unchanged copy reports
          // the server's time rather than the download time.
          Files.setLastModifiedTime(fLocalFilePath, FileTime.fromMillis(requestOriginalFileMetadata.getLastModified()));
        }
      } catch (ProviderException | IOException e) {
        // A failed open closes the channel and deletes the temp file, as close would.
        cleanup();
        throw e;
      }
    } catch (IOException e) {
      // Failures creating or opening the temp file, and IOExceptions rethrown by the inner block,
      // become a ProviderIOException for this location.
      throw newProviderIOException(e);
    }
    fCreateNewFile = createNewFile;
  }

  @Override
  public void reopenReadWrite(final boolean truncateFile) throws ProviderException {
    // Writability comes from the metadata held by this object; a reopen without truncation changes
    // nothing else.
    if (!isWritable()) {
      throw new PermissionDeniedException(fLocation.getStorageURI());
    }

    if (truncateFile) {
      doTruncate();
    }
  }

  @Override
  public long write(ByteBuffer sourceBuffer, long writePosition) throws ProviderException {
    fLock.lock();
    try {
      // Checked before writing, so an oversized write leaves both the copy and the dirty flag
      // untouched.
      checkFileSize(writePosition, sourceBuffer);

      int written = fChannel.position(writePosition).write(sourceBuffer);
      fDirty = true;
      // Returns the offset after the written bytes; for example, writing 100 bytes at 50 returns
      // 150.
      return writePosition + written;
    } catch (IOException e) {
      throw newProviderIOException(e);
    } finally {
      fLock.unlock();
    }
  }

  @Override
  public long append(ByteBuffer sourceBuffer) throws ProviderException {
    fLock.lock();
    try {
      // Appended data goes at the end of the local copy, not at the caller's position.
      long appendWritePosition = fChannel.size();

      checkFileSize(appendWritePosition, sourceBuffer);

      int written = fChannel.position(appendWritePosition).write(sourceBuffer);
      fDirty = true;
      return appendWritePosition + written;
    } catch (IOException e) {
      throw newProviderIOException(e);
    } finally {
      fLock.unlock();
    }
  }

  private void checkFileSize(long startPosition, ByteBuffer byteBuffer) throws ProviderException {
    // Example: a start of 16777200 with 20 bytes remaining gives 16777220, which is over the
    // limit, so FileTooLarge is thrown and nothing is written.
    if ((startPosition + byteBuffer.remaining()) > MAX_FILE_SIZE) {
      throw new ProviderException(ProviderErrorCode.FileTooLarge, fLocation.getStorageURI());
    }
  }

  @Override
  public long read(ByteBuffer destinationBuffer, final long readPosition) throws ProviderException {
    fLock.lock();
    try {
      int read = fChannel.position(readPosition).read(destinationBuffer);
      // Passes -1 through for end of data; otherwise returns the offset after the bytes read.
      return (read == -1) ? read : (readPosition + read);
    } catch (IOException e) {
      throw newProviderIOException(e);
    } finally {
      fLock.unlock();
    }
  }

  @Override
  public long size() throws ProviderException {
    fLock.lock();
    try {
      // Once close has shut the channel, size falls back to the metadata that close filled in.
      return fChannel.isOpen() ? fChannel.size() : fFileMetadata.getSize();
    } catch (IOException e) {
      throw newProviderIOException(e);
    } finally {
      fLock.unlock();
    }
  }

  @Override
  public long lastModified() throws ProviderException {
    return lastModifiedTime();
  }

  @Override
  public FileMetadata getMetadata() {
    return fFileMetadata;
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

  private void doTruncate() throws ProviderException {
    fLock.lock();
    try {
      // Empties the copy and marks it dirty, so close uploads the empty content.
      fChannel.truncate(0);
      fDirty = true;
    } catch (IOException e) {
      throw newProviderIOException(e);
    } finally {
      fLock.unlock();
    }
  }

  @Override
  public boolean close() throws ProviderException {
    fLock.lock();
    try {
      // Size and time are read while the channel is still open, before doClose deletes the file;
      // afterwards size and lastModified answer from this metadata. The lock is reentrant, so the
      // nested locking in size and lastModifiedTime does not block.
      fFileMetadata = fFileMetadata.withSizeAndLastModified(size(), new Date(lastModifiedTime()));
      return doClose();
    } finally {
      fLock.unlock();
    }
  }

  private long lastModifiedTime() throws ProviderException {
    fLock.lock();
    try {
      return fChannel.isOpen() ? Files.getLastModifiedTime(fLocalFilePath).toMillis() : fFileMetadata.getLastModified();
    } catch (IOException e) {
      throw newProviderIOException(e);
    } finally {
      fLock.unlock();
    }
  }

  private boolean doClose() throws ProviderException {
    try {
      if (isDirty()) {
        updateServer();
      }
    } catch (IOException e) {
      throw newProviderIOException(e);
    } finally {
      // The temp file is removed whether or not the upload succeeded.
      cleanup();
    }

    // Reports whether an upload was attempted: true after any change, or for a new file.
    return isDirty();
  }

  private boolean isDirty() {
    return fDirty || fCreateNewFile;
  }

  private void updateServer() throws IOException, ProviderException {
    PackageLogger.LOGGER.finest("Updating " + fLocation + " from temporary file " + fLocalFilePath);

    // Loads the whole file into memory and sends it as one request body.
    byte[] newContents = Files.readAllBytes(fLocalFilePath);
    // A newly created file goes up with a create request; otherwise the existing content is
    // replaced with an update request.
    if (fCreateNewFile) {
      fGdsRequester.makeRequest(new WrappedFileCreateRequest(newContents), fLocation);
    } else {
      fGdsRequester.makeRequest(new WrappedFileUpdateRequest(newContents), fLocation);
    }
  }

  /**
   * Failures here are logged at WARNING and swallowed, so cleanup never throws, whether it runs
   * from close or from a failed constructor.
   */
  private void cleanup() {
    try {
      fChannel.close();
    } catch (IOException ex) {
      PackageLogger.LOGGER.log(Level.WARNING, "Failed to close channel.", ex);
    }
    try {
      Files.delete(fLocalFilePath);
    } catch (IOException ex) {
      PackageLogger.LOGGER.log(Level.WARNING, "Failed to delete temporary file " + fLocalFilePath, ex);
    }
  }


  private void initializeContentFromServer() throws ProviderException {
    // Fetch the remote file contents and write into the local file
    byte[] remoteFileContents = fGdsRequester.makeRequest(new WrappedFileReadRequest(), fLocation).getResponseBody();

    try {
      // Written at the channel's starting position 0, so the copy begins with the full remote
      // content.
      fChannel.write(ByteBuffer.wrap(remoteFileContents));
    } catch (IOException e) {
      throw newProviderIOException(e);
    }
  }

  private void checkLocationIsValid(Location forLocation) throws ProviderException {
    try {
      // Only InvalidLocation stops the open; any other ProviderException from the attribute read
      // is ignored and construction carries on.
      fGdsRequester.makeRequest(new WrappedFileAttributesReadRequest(), fLocation);
    } catch (ProviderException e) {
      if (e.getErrorCode() == ProviderErrorCode.InvalidLocation) {
        throw e;
      }
    }
  }

  private ProviderException newProviderIOException(IOException e) {
    return new ProviderIOException(fLocation.getStorageURI(), e);
  }

  /**
   * Reads a resource's attributes; here it serves only to probe whether the location is accepted.
   */
  static class WrappedFileAttributesReadRequest implements WrappedGDSRequest1<FileAttributesReadResponse> {

    @Override
    public FileAttributesReadResponse request(FileAccess fileAccess, Resource location) {
      return fileAccess.readFileAttributes(new FileAttributesReadRequest().withResource(location));
    }
  }
}

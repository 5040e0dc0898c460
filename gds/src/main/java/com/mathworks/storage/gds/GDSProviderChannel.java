/*
 * Adapts a GDSOpenFile to the ProviderChannel interface by keeping the channel's own byte position
 * and passing it to the file on each read and write. The static open methods ask the OpenFileStore
 * for the file and wrap it, and close hands the location back to that store instead of closing the
 * file directly. Reads, writes and position changes share one lock, so a read or write and its
 * position update happen as one step.
 */
package com.mathworks.storage.gds;

import com.mathworks.storage.provider.FileMetadata;
import com.mathworks.storage.provider.Folder;
import com.mathworks.storage.provider.ProviderChannel;
import com.mathworks.storage.provider.ProviderErrorCode;
import com.mathworks.storage.provider.ProviderException;

import java.nio.ByteBuffer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public final class GDSProviderChannel implements ProviderChannel {
  private final OpenFileStore fOpenFileStore;
  private final GDSOpenFile fGDSOpenFile;
  private final Location fLocation;
  /**
   * When true, writes ignore fPosition and go to the file's end, and the position then becomes the
   * returned end offset.
   */
  private final boolean fAppendMode;
  /**
   * Channel-local offset starting at 0; each channel instance keeps its own, even over a shared
   * open file.
   */
  private long fPosition = 0;
  private final Lock fLock = new ReentrantLock();

  public static GDSProviderChannel openReadOnly(final Location location,
                                                final OpenFileStore openFileStore,
                                                final FileMetadata fileMetadata) throws ProviderException {
    GDSOpenFile file = openFileStore.openReadOnly(location, fileMetadata);
    return new GDSProviderChannel(openFileStore, file, location, false);
  }

  public static ProviderChannel openReadWrite(final Location location,
                                              final OpenFileStore openFileStore,
                                              final Folder parentFolder,
                                              boolean create,
                                              boolean truncate,
                                              final boolean append) throws ProviderException {
    GDSOpenFile file = openFileStore.openReadWrite(location, parentFolder, create, truncate);
    return new GDSProviderChannel(openFileStore, file, location, append);
  }

  private GDSProviderChannel(OpenFileStore openFileStore, GDSOpenFile gdsOpenFile, Location location, boolean append) {
    fOpenFileStore = openFileStore;
    fGDSOpenFile = gdsOpenFile;
    fLocation = location;
    fAppendMode = append;
  }

  @Override
  public int read(ByteBuffer destinationBuffer) throws ProviderException {
    fLock.lock();
    try {
      int initialBufferPosition = destinationBuffer.position();
      // The file returns the offset just past the bytes read, or -1 at end of data. The count
      // given to the caller is how far the buffer's position moved: for example, a buffer position
      // going from 10 to 42 returns 32.
      long newPosition = fGDSOpenFile.read(destinationBuffer, fPosition);

      // At end of data fPosition is left unchanged.
      if (newPosition == -1) {
        return -1;
      }

      fPosition = newPosition;
      return (destinationBuffer.position() - initialBufferPosition);
    } finally {
      fLock.unlock();
    }
  }

  @Override
  public int write(final ByteBuffer sourceBuffer) throws ProviderException {
    fLock.lock();
    try {
      int initialBufferPosition = sourceBuffer.position();

      if (fAppendMode) {
        fPosition = fGDSOpenFile.append(sourceBuffer);
      } else {
        fPosition = fGDSOpenFile.write(sourceBuffer, fPosition);
      }

      return sourceBuffer.position() - initialBufferPosition;
    } catch (ProviderException ex) {
      // When the remote file is gone, the open file is closed and the store is asked to purge this
      // location before the error is rethrown. Other errors are rethrown untouched.
      if (ex.getErrorCode() == ProviderErrorCode.ResourceNotFound) {
        fGDSOpenFile.close();
        fOpenFileStore.forcePurgeFile(fLocation);
      }

      throw ex;
    } finally {
      fLock.unlock();
    }
  }

  @Override
  public long position() throws ProviderException {
    fLock.lock();
    try {
      return fPosition;
    } finally {
      fLock.unlock();
    }
  }

  @Override
  public void position(long newPosition) throws ProviderException {
    fLock.lock();
    try {
      // Stored without range checks; the next read or non-append write starts here.
      fPosition = newPosition;
    } finally {
      fLock.unlock();
    }
  }

  @Override
  public long size() throws ProviderException {
    // Not guarded by fLock; the size comes straight from the open file.
    return fGDSOpenFile.size();
  }

  @Override
  public void close() throws ProviderException {
    // Closes through the store by location rather than closing fGDSOpenFile here.
    fOpenFileStore.close(fLocation);
  }
}

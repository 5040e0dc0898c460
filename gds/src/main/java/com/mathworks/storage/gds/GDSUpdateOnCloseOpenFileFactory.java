/*
 * Builds GDSUpdateOnCloseOpenFile instances that all share one GDSRequester.
 */
package com.mathworks.storage.gds;

import com.mathworks.storage.provider.FileMetadata;
import com.mathworks.storage.provider.ProviderException;

/**
 * Use this file factory to return GDSUpdateOnCloseOpenFile instances.
 */
public final class GDSUpdateOnCloseOpenFileFactory implements GDSOpenFileFactory {

  private final GDSRequester fGDSRequester;

  public GDSUpdateOnCloseOpenFileFactory(final GDSRequester gdsRequester) {
    fGDSRequester = gdsRequester;
  }

  /**
   * openFileContentCache and parallelRead do not affect the result.
   */
  @Override
  public GDSUpdateOnCloseOpenFile build(Location forLocation,
                                        OpenFileContentCache openFileContentCache,
                                        FileMetadata requestOriginalFileMetadata,
                                        boolean parallelRead,
                                        boolean createLocation,
                                        boolean truncate) throws ProviderException {
    // createLocation is passed as createNewFile and truncate as reopenForWrite, so either flag
    // skips downloading the remote content. Only createLocation causes a create request on close.
    return new GDSUpdateOnCloseOpenFile(fGDSRequester, forLocation, requestOriginalFileMetadata, createLocation, truncate);
  }
}

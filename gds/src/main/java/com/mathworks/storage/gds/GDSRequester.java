/*
 * Runs GDS web-service calls against one FileAccess and turns any RuntimeException they throw into
 * a ProviderException. Each makeRequest overload fits a request that takes zero, one or two
 * resources. All of them wrap the call in a NoThrowsCallable and pass it to
 * callAndHandleExceptions, together with the storage URI used to describe any error.
 */
package com.mathworks.storage.gds;

import com.mathworks.storage.gds.requests.WrappedGDSRequest0;
import com.mathworks.storage.gds.requests.WrappedGDSRequest1;
import com.mathworks.storage.gds.requests.WrappedGDSRequest2;
import com.mathworks.storage.provider.ProviderException;
import com.mathworks.storage.provider.StorageURI;
import com.mathworks.webservices.gds.FileAccess;

public class GDSRequester {

  private final FileAccess fGDSFileAccess;

  public GDSRequester(FileAccess gdsFileAccess) {
    fGDSFileAccess = gdsFileAccess;
  }

  public <R> R makeRequest(
    final WrappedGDSRequest0<R> request,
    final StorageURI storageURI) throws ProviderException {
    return callAndHandleExceptions(storageURI, new NoThrowsCallable<R>() {
      @Override
      public R call() {
        return request.request(fGDSFileAccess);
      }
    });
  }

  public <R> R makeRequest(final WrappedGDSRequest1<R> request, final Location location) throws ProviderException {
    return callAndHandleExceptions(location.getStorageURI(), new NoThrowsCallable<R>() {
      @Override
      public R call() {
        return request.request(fGDSFileAccess, location.getResource());
      }
    });
  }

  public <R> R makeRequest(
    final WrappedGDSRequest2<R> request,
    final Location location1,
    final Location location2) throws ProviderException {
    // Errors from two-location requests are reported against the first location's storage URI
    // only.
    return callAndHandleExceptions(location1.getStorageURI(), new NoThrowsCallable<R>() {
      @Override
      public R call() {
        return request.request(fGDSFileAccess, location1.getResource(), location2.getResource());
      }
    });
  }

  private static <R> R callAndHandleExceptions(final StorageURI storageURI,
                                               final NoThrowsCallable<R> noThrowsCallable) throws ProviderException {
    try {
      return noThrowsCallable.call();
    } catch (RuntimeException runtimeException) {
      // A new GDSExceptionHandler maps each runtime failure, tagged with the given URI. Errors are
      // not caught and pass through unchanged.
      throw new GDSExceptionHandler(storageURI).createProviderException(runtimeException);
    }
  }

  // A callable whose call() declares no checked exceptions.
  private interface NoThrowsCallable<R> {
    R call();
  }
}

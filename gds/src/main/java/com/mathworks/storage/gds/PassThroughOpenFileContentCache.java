/*
 * Implements the content cache as a no-op. get hands out content that caches nothing, reads zero
 * bytes and ignores writes, and refresh, release and every invalidation method do nothing, so
 * callers such as OpenFileStore run unchanged without a cache.
 */
package com.mathworks.storage.gds;

public class PassThroughOpenFileContentCache implements OpenFileContentCache {

    public PassThroughOpenFileContentCache() {
        // Logged at fine level so the package log shows which cache implementation is in use.
        PackageLogger.LOGGER.fine("Using PassThroughOpenFileContentCache");
    }

    @Override
    public OpenFileContent get(Location location) {
        // Each call builds a new object, so callers share no content state.
        return new PassThroughOpenFileContent();
    }

    @Override
    public void refresh(Location location) {
        // Do nothing.
    }

    @Override
    public void release(Location location) {
        // Do nothing.
    }

    @Override
    public void invalidateAll() {
        // Do nothing.
    }

    @Override
    public void invalidate(Location location) {
        // Do nothing.
    }

    @Override
    public void invalidateIf(Location inLocation,
            ContentCacheLocationPredicate predicate) {
        // Do nothing.
    }

    @SuppressWarnings("unused")
	private void doInvalidate(Location location) {
      // Do nothing.
	}
	
	@SuppressWarnings("unused")
	private void doInvalidateRecursively(Location location) {
		// Do nothing.
	}

    @Override
    public void invalidateRecursively(Location location) {
        // Do nothing.
    }

    @Override
    public void invalidateRecursivelyIf(Location inLocation,
            ContentCacheLocationPredicate predicate) {
        // Do nothing.
    }
}

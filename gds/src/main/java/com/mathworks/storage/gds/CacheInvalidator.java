/*
 * Polls the change-notification service and evicts cache entries that the server has changed.
 * initialize records the server's current watermark. Each run or invalidate then asks for the
 * folder and file changes since that watermark and evicts folder listings and open-file content
 * whose stored watermark differs from the one carried by the change. After that it advances the
 * watermark, and if anything changed it publishes one ChildModified event for the root "gds:/".
 * One lock serialises initialize, invalidate, invalidateAll and setEventPublisher, so a poll never
 * runs alongside another poll or a publisher change. initialize has to come before the first
 * invalidate; otherwise the first request is built with a null watermark.
 */
package com.mathworks.storage.gds;

import com.mathworks.storage.provider.EventEntryType;
import com.mathworks.storage.provider.EventKind;
import com.mathworks.storage.provider.EventPublisher;
import com.mathworks.storage.provider.FileMetadata;
import com.mathworks.storage.provider.Folder;
import com.mathworks.storage.provider.StorageURI;
import com.mathworks.webservices.gds.Notification;
import com.mathworks.webservices.gds.model.Resource;
import com.mathworks.webservices.gds.model.notification.FileChangeListRequest;
import com.mathworks.webservices.gds.model.notification.FileChangeListResponse;
import com.mathworks.webservices.gds.model.notification.FileChangeSummary;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public final class CacheInvalidator implements Runnable {
    private final Lock fLock = new ReentrantLock();
    private final Notification fNotification;
    private final InvalidatableFolderCache fFolderCache;
    private final OpenFileContentCache fContentCache;
    /**
     * The point in the server's change list up to which changes have been applied. It moves
     * forward only after both change lists have been handled.
     */
    private String fWatermark;
    private EventPublisher fEventPublisher;

    /**
     * The origin id passed with each event this class publishes.
     */
    private static final String PUBSUB_DOWN_ID = GDSOriginIdProperty.getPubsubDownId();

    public CacheInvalidator(final Notification notification,
                            final InvalidatableFolderCache cache,
                            final OpenFileContentCache contentCache) {
        // These asserts run only when assertions are enabled. Without them, a null shows up later
        // as a NullPointerException.
        assert notification != null : "Notification can not be null";
        assert cache != null : "FolderCache can not be null";

        fFolderCache = cache;
        fContentCache = contentCache;
        fNotification = notification;
        // Set on the first call to initialize()
        fWatermark = null;
    }

    public void initialize() {
        fLock.lock();
        try {
            // Only the first call asks the server. Later calls keep the current watermark.
            if (fWatermark == null) {
                PackageLogger.LOGGER.finest("Initialized FolderCache Watermark");
                final FileChangeListRequest request = new FileChangeListRequest();
                fWatermark = fNotification.listFileChanges(request).getCurrentWatermark();
                PackageLogger.LOGGER.finest("FolderCache initialized to Watermark: " + fWatermark);
            }
        } finally {
            fLock.unlock();
        }
    }

    public void invalidate() {
        fLock.lock();
        try {
            PackageLogger.LOGGER.finest("Requesting changes since Watermark: " + fWatermark);
            FileChangeListRequest request = new FileChangeListRequest().withWatermark(fWatermark);

            final FileChangeListResponse changeList = fNotification.listFileChanges(request);
            boolean changesOccurred = handleFolderChanges(changeList.getFolderChanges());
            // The |= makes sure the file list is always handled. With || the file changes would be
            // skipped whenever a folder had changed.
            changesOccurred |= handleFileChanges(changeList.getFileChanges());

            // If handling either list throws, this line is never reached, and the next poll asks
            // again for the same changes.
            fWatermark = changeList.getCurrentWatermark();
            if ((fEventPublisher != null) && changesOccurred) {
                // One event for the root covers the whole poll, however many entries changed. new
                // URI("gds", null, "/", null) yields "gds:/".
                final StorageURI uri = new StorageURI(new URI("gds", null, "/", null));
                fEventPublisher.publish(EventKind.ChildModified, uri, uri, EventEntryType.Folder, PUBSUB_DOWN_ID);
            }
            PackageLogger.LOGGER.finest("FolderCache is now at Watermark: " + fWatermark);
        } catch (URISyntaxException e) {
            PackageLogger.LOGGER.severe("Exception thrown when trying to construct URI. Message: " +
                    e.getMessage() + ". " + GDSOriginIdProperty.getProperty());
            // By this point the watermark has already moved forward, so only the event is lost and
            // the changes are not fetched again.
            return;
        } finally {
            fLock.unlock();
        }
    }

    public void invalidateAll() {
        fLock.lock();
        try {
           // Clears only the folder cache. Open-file content and the watermark are left as they
           // are.
           fFolderCache.invalidateAll();
        } finally {
            fLock.unlock();
        }
    }

    ///implementing the Runnable interface
    @Override
    public void run() {
        try {
            // Catching every exception keeps a failed poll from escaping the Runnable, which would
            // stop a fixed-delay schedule from running again.
            invalidate();
        } catch (Exception e) {
            PackageLogger.LOGGER.warning("Exception getting changes from server. " + e + ". "
                    + GDSOriginIdProperty.getProperty());
        }
    }

    private boolean handleFolderChanges(final List<FileChangeSummary> changes) {
        // Returns true for any non-empty list, even if no cache entry ends up being evicted.
        if (changes.isEmpty()) {
            // No changes to handle
            return false;
        }
        for (FileChangeSummary change : changes) {
            handleFolderChange(change);
        }
        return true;
    }

    private boolean handleFileChanges(final List<FileChangeSummary> changes) {
        if (changes.isEmpty()) {
            // No changes to handle
            return false;
        }
        for (FileChangeSummary change : changes) {
            handleFileChange(change);
        }
        return true;
    }

    private void handleFolderChange(final FileChangeSummary changeNotification) {
        final Location folder = fromResource(changeNotification.getResource());
        PackageLogger.LOGGER.finest("Folder " + folder + " has changed.");
        final String newWatermark = changeNotification.getWatermark();
        // The listing is read before the eviction below, which drops it when the folder changed.
        final Folder cachedFolder = fFolderCache.getIfPresent(folder);
        final FolderChangedPredicate folderChanged = new FolderChangedPredicate(newWatermark);
        // The predicate decides, using the watermark, whether the cached listing is stale.
        fFolderCache.invalidateRecursivelyIf(folder, folderChanged, null);
        // Content below a folder whose cached listing changed is dropped with it.
        if (cachedFolder != null && folderChanged.apply(cachedFolder)) {
            fContentCache.invalidateRecursively(folder);
        }
    }
    
    private void handleFileChange(final FileChangeSummary changeNotification) {
        final Location file = fromResource(changeNotification.getResource());
        PackageLogger.LOGGER.finest("File " + file + " has changed.");
        final String newWatermark = changeNotification.getWatermark();
        // A file change evicts its parent's listing, because that listing holds the file's
        // metadata. The content predicate is given the listing as it was before that eviction.
        final Folder cachedParent = fFolderCache.getIfPresent(file.getParentLocation());
        // Tests the parent's listing against this file's entry. The parent listing is evicted when
        // the entry is missing or its watermark differs.
        fFolderCache.invalidateIf(file.getParentLocation(), new FileChangedPredicate(file.getName(), newWatermark));
        // Open content for the file is dropped only when the parent listing read above shows a
        // different watermark for it.
        fContentCache.invalidateIf(file, new FolderContentChangedPredicate(cachedParent, newWatermark));
    }

    /**
     * Builds a location with the gds scheme from the resource. A URISyntaxException gives null
     * instead of being thrown.
     */
    private static Location fromResource(final Resource changedResource) {
        try {
            return new DirectLocation("gds", changedResource);
        } catch (URISyntaxException e) {
            return null;
        }
    }

    private static class FolderChangedPredicate implements FolderCache.FolderPredicate {
        private final String fNewWatermark;

        FolderChangedPredicate(final String watermark) {
            fNewWatermark = watermark;
        }

        @Override
        public boolean apply(final Folder input) {
            // Objects.equals treats two nulls as equal. So a listing with no stored watermark
            // counts as changed only when the new watermark is not null.
            return !Objects.equals(fNewWatermark, input.getMetaData().getExtra(MetadataExtraKey.WATERMARK));
        }
    }

    private static class FileChangedPredicate implements FolderCache.FolderPredicate {
        private final String fFileName;
        private final String fNewWatermark;

        FileChangedPredicate(final String fileName, final String watermark) {
            fFileName = fileName;
            fNewWatermark = watermark;
        }

        @Override
        public boolean apply(final Folder input) {
            final FileMetadata file = input.getFile(fFileName);
            // a file the cached listing does not hold yet (created elsewhere) means the listing is stale
            return file == null || !Objects.equals(fNewWatermark, file.getExtra(MetadataExtraKey.WATERMARK));
        }
    }

    private static class FolderContentChangedPredicate implements OpenFileContentCache.ContentCacheLocationPredicate {
        private final Folder fParentFolder;
        private final String fNewWatermark;

        FolderContentChangedPredicate(final Folder parentFolder, final String watermark) {
            fParentFolder = parentFolder;
            fNewWatermark = watermark;
        }

        @Override
        public boolean apply(final Location input) {
            boolean contentChanged = false;
            // With no cached parent, or with a parent that has no entry for the file, the result
            // stays false and the content is kept.
            if (fParentFolder != null) {
                final FileMetadata fileMetadata = fParentFolder.getFile(input.getName());
                contentChanged = fileMetadata != null
                        ? !Objects.equals(fNewWatermark, fileMetadata.getExtra(MetadataExtraKey.WATERMARK))
                        : contentChanged;
            }
            return contentChanged;
        }
    }

    public void setEventPublisher(EventPublisher eventPublisher) {
        fLock.lock();
        try {
            fEventPublisher = eventPublisher;
        } finally {
            fLock.unlock();
        }
    }
}

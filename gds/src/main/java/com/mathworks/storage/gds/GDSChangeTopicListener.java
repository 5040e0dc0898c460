/*
 * Turns pub/sub change messages into cache invalidations and published change events. onMessage
 * parses the body into a PubSubChange. When its origin id differs from this process's ORIGIN_ID,
 * invalidateCacheFor picks a handler by operation, and that handler clears the affected
 * folder-cache listings and open-file content entries. Then, for every message whatever its
 * origin, publishChangeEventFor publishes events if a publisher has been set. Each event goes out
 * twice: once with a URI that carries the bucket as authority and once without it.
 */
package com.mathworks.storage.gds;

import com.mathworks.aps.pubsub.TopicListener;
import com.mathworks.storage.provider.EventEntryType;
import com.mathworks.storage.provider.EventKind;
import com.mathworks.storage.provider.EventPublisher;
import com.mathworks.storage.provider.StorageURI;
import com.mathworks.webservices.gds.model.Resource;

import java.net.URI;
import java.net.URISyntaxException;

public final class GDSChangeTopicListener implements TopicListener
{
    private final InvalidatableFolderCache fFolderCache;
    private final OpenFileContentCache fContentCache;
    private EventPublisher fEventPublisher;
    /**
     * Read once when the class loads. A message carrying this id skips cache invalidation but
     * still produces events.
     */
    private static final String ORIGIN_ID = GDSOriginIdProperty.getProperty();

    public GDSChangeTopicListener(InvalidatableFolderCache folderCache, OpenFileContentCache contentCache)
    {
        fFolderCache = folderCache;
        fContentCache = contentCache;
    }

    /**
     * Until this is called the publisher is null and messages only invalidate caches.
     */
    public void setEventPublisher(EventPublisher eventPublisher)
    {
        fEventPublisher = eventPublisher;
    }

    @Override
    public void onMessage(String topic, String body)
    {
        PubSubChange change = new PubSubChange(body);

        // Invalidation happens before publishing, so listeners reacting to an event do not find
        // the stale cached entries.
        if (!change.getOriginId().equals(ORIGIN_ID))
        {
            invalidateCacheFor(change);
        }

        publishChangeEventFor(change);
    }

    private void invalidateCacheFor(PubSubChange change)
    {
        // Invalidate cache based on operation
        Resource path = change.getPathResource();
        // A resource that forms no URI names no cached location; the events are still published.
        if (fromResource(path) == null || (change.isTargeted() && fromResource(change.getTargetResource()) == null))
        {
            return;
        }

        // Only the first matching operation is handled; a change matching none leaves both caches
        // untouched.
        if (change.singleFolderCreatedOperation())
        {
            handleSingleFolderCreatedChange(path);
        }
        else if (change.singleFolderRemovedOperation())
        {
            handleSingleFolderRemovedChange(path);
        }
        else if (change.singleFileRemovedOperation())
        {
            handleSingleFileRemovedChange(path);
        }
        else if (change.singleFileCreatedOperation())
        {
            handleSingleFileCreatedChange(path);
        }
        else if (change.singleFileModifiedOperation())
        {
            handleSingleFileModifiedChange(path);
        }
        else if (change.movedFolderOperation())
        {
            // Moves pass both the old path and the new target to the handler.
            Resource target = change.getTargetResource();
            handleFolderMovedChange(path, target);
        }
        else if (change.movedFileOperation())
        {
            Resource target = change.getTargetResource();
            handleFileMovedChange(path, target);
        }
        else if (change.fileRestoredOperation())
        {
            // A restore uses only the target resource and is handled like a creation there.
            Resource target = change.getTargetResource();
            handleSingleFileCreatedChange(target);
        }
        else if (change.folderRestoredOperation())
        {
            Resource target = change.getTargetResource();
            handleSingleFolderCreatedChange(target);
        }
        else if (change.folderAttributesChanged())
        {
            handleFolderAttributesChanged(change.getPathResource());
        }
    }

    // Used to work around issues with the roles of the path and target when generating URIs
    private static String getEventPath(PubSubChange change, EventKind kind)
    {
        // For a targeted move, ChildAdded resolves to the new target path while ChildRemoved and
        // SelfRemoved keep the old path.
        String path = null;

        if (change.isTargeted() && kind == EventKind.ChildAdded)
        {
            // For targeted changes, the added entry is at the target path, not the pathResource.
            path = change.getTargetPath();
        }
        else
        {
            path = change.getPath();
        }

        return path;
    }

    private static StorageURI generateURIWithBucketFor(PubSubChange change, EventKind kind) throws URISyntaxException
    {
        if (change.getBucket() != null)
        {
            final String path = getEventPath(change, kind);
            return new StorageURI(new URI("gds", change.getBucket(), path, null));
        }
        else
        {
            return generateURIWithoutBucketFor(change, kind);
        }
    }

    private static StorageURI generateURIWithoutBucketFor(PubSubChange change, EventKind kind) throws URISyntaxException
    {
        // With no authority the same path gives gds:/x/y.txt.
        return new StorageURI(new URI("gds", null, getEventPath(change, kind), null));
    }

    private void doPublishEvents(EventKind kind, EventEntryType type, PubSubChange change)
    {
        try
        {
            StorageURI uri = generateURIWithBucketFor(change, kind);

            StorageURI folderURI;
            // An entry with no parent, such as the root, is used as its own folder URI.
            if (!uri.hasParent())
            {
                folderURI = uri;
            }
            else
            {
                folderURI = uri.getParent();
            }

            // We also provide an event with no bucket information
            StorageURI uriWithoutBucket = generateURIWithoutBucketFor(change, kind);
            StorageURI folderURIWithoutBucket;
            if (!uriWithoutBucket.hasParent())
            {
                folderURIWithoutBucket = uriWithoutBucket;
            }
            else
            {
                folderURIWithoutBucket = uriWithoutBucket.getParent();
            }

            final String originId = change.getOriginId();

            // Both events carry the same kind, type and origin id; only the bucket in the URIs
            // differs.
            fEventPublisher.publish(kind, folderURI, uri, type, originId);

            fEventPublisher.publish(kind, folderURIWithoutBucket, uriWithoutBucket, type, originId);
        }
        catch (URISyntaxException e)
        {
            // Both URIs are built before either publish call, so a syntax error publishes neither
            // event.
            PackageLogger.LOGGER.severe("Exception in doPublishEvents: " + e.toString() + ". " + GDSOriginIdProperty.getProperty());
        }
    }

    /**
     * Unlike doPublishEvents, the folder argument is the entry's own URI, so the event describes
     * the entry itself rather than its parent.
     */
    private void doPublishSelfEvents(EventKind kind, EventEntryType type, PubSubChange change)
    {
        try
        {
            final StorageURI uri = generateURIWithBucketFor(change, kind);
            final StorageURI uriWithoutBucket = generateURIWithoutBucketFor(change, kind);
            final String originId = change.getOriginId();

            fEventPublisher.publish(kind, uri, uri, type, originId);
            fEventPublisher.publish(kind, uriWithoutBucket, uriWithoutBucket, type, originId);
        }
        catch (URISyntaxException e)
        {
            PackageLogger.LOGGER.severe("Exception in doPublishSelfEvents: " + e.toString() + ". " + GDSOriginIdProperty.getProperty());
        }
    }

    private void publishChangeEventFor(PubSubChange change)
    {
        // Without a publisher nothing is published, though invalidation has already run.
        if (fEventPublisher != null)
        {
            // Creations get only a ChildAdded event on the parent. Modifications and removals get
            // a child event on the parent plus a self event on the entry.
            if (change.singleFileCreatedOperation())
            {
                doPublishEvents(EventKind.ChildAdded, EventEntryType.File, change);
            }
            else if (change.singleFileModifiedOperation())
            {
                doPublishEvents(EventKind.ChildModified, EventEntryType.File, change);
                doPublishSelfEvents(EventKind.SelfModified, EventEntryType.File, change);
            }
            else if (change.singleFileRemovedOperation())
            {
                doPublishEvents(EventKind.ChildRemoved, EventEntryType.File, change);
                doPublishSelfEvents(EventKind.SelfRemoved, EventEntryType.File, change);
            }
            else if (change.singleFolderCreatedOperation())
            {
                doPublishEvents(EventKind.ChildAdded, EventEntryType.Folder, change);
            }
            else if (change.singleFolderRemovedOperation())
            {
                doPublishEvents(EventKind.ChildRemoved, EventEntryType.Folder, change);
                doPublishSelfEvents(EventKind.SelfRemoved, EventEntryType.Folder, change);
            }
            else if (change.movedFileOperation())
            {
                // Removal events use the old path and the ChildAdded event the target path,
                // through getEventPath.
                doPublishEvents(EventKind.ChildRemoved, EventEntryType.File, change);
                doPublishSelfEvents(EventKind.SelfRemoved, EventEntryType.File, change);
                doPublishEvents(EventKind.ChildAdded, EventEntryType.File, change);
            }
            else if (change.movedFolderOperation())
            {
                doPublishEvents(EventKind.ChildRemoved, EventEntryType.Folder, change);
                doPublishSelfEvents(EventKind.SelfRemoved, EventEntryType.Folder, change);
                doPublishEvents(EventKind.ChildAdded, EventEntryType.Folder, change);
            }
            else if (change.fileRestoredOperation())
            {
                // A targeted restore reports ChildAdded at the target path.
                doPublishEvents(EventKind.ChildAdded, EventEntryType.File, change);
            }
            else if (change.folderRestoredOperation())
            {
                doPublishEvents(EventKind.ChildAdded, EventEntryType.Folder, change);
            }
            else if (change.folderAttributesChanged())
            {
                doPublishEvents(EventKind.ChildModified, EventEntryType.Folder, change);
                doPublishSelfEvents(EventKind.SelfModified, EventEntryType.Folder, change);
            }
        }
    }

    /**
     * Returns null when the resource forms no valid URI; invalidateCacheFor checks this first, so
     * the handlers get non-null locations.
     */
    private static Location fromResource(Resource r)
    {
        try
        {
            return new DirectLocation("gds", r);
        }
        catch (URISyntaxException e)
        {
            return null;
        }
    }

    private void handleSingleFolderCreatedChange(Resource path)
    {
        Location location = fromResource(path);

        PackageLogger.LOGGER.finest("Folder " + location + " has been created.");

        // Clears the new folder's own listing as well as those of its parent and grandparent.
        fFolderCache.invalidate(location);

        handleLocationCreatedOrRemoved(location);
    }

    private void handleSingleFolderRemovedChange(Resource path)
    {
        Location location = fromResource(path);

        PackageLogger.LOGGER.finest("Folder " + location + " has been removed.");

        // The callback does nothing, so child folders are cleared without any notification.
        fFolderCache.invalidateRecursively(location, new FireFolderCallback()
        {
            @Override
            public void callback(StorageURI folderURI)
            {

            }
        });
        // Content entries are cleared for descendants of the removed folder.
        fContentCache.invalidateRecursively(location);

        handleLocationCreatedOrRemoved(location);
    }

    private void handleSingleFileRemovedChange(Resource path)
    {
        Location location = fromResource(path);

        PackageLogger.LOGGER.finest("File " + location + " has been removed.");

        handleLocationCreatedOrRemoved(location);

        // File handlers clear the parent and grandparent listings first, then the content entry.
        fContentCache.invalidate(location);
    }

    private void handleSingleFileCreatedChange(Resource path)
    {
        Location location = fromResource(path);

        PackageLogger.LOGGER.finest("File " + location + " has been created.");

        handleLocationCreatedOrRemoved(location);

        fContentCache.invalidate(location);
    }

    private void handleSingleFileModifiedChange(Resource path)
    {
        Location location = fromResource(path);

        PackageLogger.LOGGER.finest("File " + location + " has changed.");

        // Make folder cache fragment invalid if a file has changed meta-data
        if (location.hasParent())
        {
            // Only the parent listing is cleared, not the grandparent as creations and removals
            // do, because the file's presence has not changed.
            fFolderCache.invalidate(location.getParentLocation());
        }

        fContentCache.invalidate(location);
    }

    private void handleFolderAttributesChanged(Resource path)
    {
        // The folder's own listing and the content entry at its location are cleared; its parent
        // listing stays cached.
        Location location = fromResource(path);

        PackageLogger.LOGGER.finest("Folder " + location + " attributes have changed.");

        // Invalidate current folder listing
        fFolderCache.invalidate(location);
        // Invalidate cached content
        fContentCache.invalidate(location);
    }

    /**
     * The old subtree is cleared recursively from both caches, while at the new location only its
     * own listing and those of its parent and grandparent are cleared.
     */
    private void handleFolderMovedChange(Resource nameOfFolderMoved, Resource expectedNewName)
    {
        Location folderMoved = fromResource(nameOfFolderMoved);
        Location targetFolder = fromResource(expectedNewName);

        PackageLogger.LOGGER.finest("Folder " + folderMoved + " has been moved to " + targetFolder);

        fFolderCache.invalidateRecursively(folderMoved, new FireFolderCallback()
        {
            @Override
            public void callback(StorageURI folderURI)
            {

            }
        });

        handleLocationCreatedOrRemoved(folderMoved);

        fContentCache.invalidateRecursively(folderMoved);

        fFolderCache.invalidate(targetFolder);

        handleLocationCreatedOrRemoved(targetFolder);
    }

    private void handleFileMovedChange(Resource nameOfFileMoved, Resource expectedNewName)
    {
        Location fileMoved = fromResource(nameOfFileMoved);
        Location targetFile = fromResource(expectedNewName);

        PackageLogger.LOGGER.finest("File " + fileMoved + " has been moved to " + targetFile);

        // Listings around both the old and the new path are cleared, and so is the content at each
        // path.
        handleLocationCreatedOrRemoved(fileMoved);

        fContentCache.invalidate(fileMoved);

        handleLocationCreatedOrRemoved(targetFile);

        fContentCache.invalidate(targetFile);
    }

    /**
     * For /a/b/c.txt this clears /a/b and /a. A location directly under the root clears only the
     * root, and the root itself clears nothing.
     */
    private void handleLocationCreatedOrRemoved(Location location)
    {
        if (location.hasParent())
        {
            fFolderCache.invalidate(location.getParentLocation());

            if (location.getParentLocation().hasParent())
            {
                fFolderCache.invalidate(location.getParentLocation().getParentLocation());
            }
        }
    }

}

/*
 * Keeps a folder tree in a FolderCache current as files and folders are added, removed or moved,
 * by editing the cached parent's listing and setting the parent's last-modified time. Most changes
 * act only when the parent is already cached; a missing parent is logged or ignored rather than
 * loaded. Moves are done as removals plus invalidation, so the destination is rebuilt on a later
 * get. get falls back to the cache's get and turns non-IO failures into ResourceNotFoundException.
 */
package com.mathworks.storage.gds;

import static com.mathworks.storage.gds.PackageLogger.LOGGER;

import com.mathworks.storage.provider.FileMetadata;
import com.mathworks.storage.provider.Folder;
import com.mathworks.storage.provider.FolderMetadata;
import com.mathworks.storage.provider.ProviderException;
import com.mathworks.storage.provider.ProviderIOException;
import com.mathworks.storage.provider.ResourceNotFoundException;
import com.mathworks.storage.provider.StorageURI;
import com.mathworks.webservices.gds.model.AccessType;

import java.util.Date;
import java.util.Set;

/**
 * Default {@link MutableFolderModel} that keeps folder metadata in a {@link FolderCache}.
 */
public class LocalFolderAccessor implements MutableFolderModel {

    /**
     * The store all methods read and edit directly; getIfPresent returns entries from this same
     * cache.
     */
    private final FolderCache fCache;

    /**
     * Metadata "extra" key for whether a folder is shared by us with other users. Holds a Boolean in {@code FolderMetadata.getExtra("gds.sharing.shared")}.
     */
    private static final String SHARED = "gds.sharing.shared";

    /**
     * Metadata "extra" key for the access type we have for this folder.
     */
    private static final String ACCESS_TYPE = "gds.sharing.accessType";

    public LocalFolderAccessor(final FolderCache cache) {
        fCache = cache;
    }

    /**
     * Records a newly created file in the parent listing, with the parent's last-modified set to
     * the same instant as the entry. When the parent isn't cached, nothing is added and the miss
     * is logged at severe level.
     */
    @Override
    public void addFile(final Location child) {
        LOGGER.finest("addFile(" + child + ")");
        final Location parent = child.getParentLocation();
        LOGGER.finest("Checking if file has parent..");
        final Folder parentFolder = fCache.getIfPresent(parent);
        if (parentFolder != null) {
            LOGGER.finest("Location " + child + " has parent. Building file metadata to add to parent.");
            final Date now = new Date();
            parentFolder.addFile(new FileMetadata(child.getName(), 0L, now, true));
            parentFolder.getMetaData().setLastModified(now.getTime());
            LOGGER.finest("Updated cache.");
        } else {
            LOGGER.severe("No parent for location " + child + ". " + GDSOriginIdProperty.getProperty());
        }
    }

    @Override
    public void addFolder(final Location child) {
        LOGGER.finest("addFolder(" + child + ")");
        final Date now = new Date();
        final Folder f = new Folder(child.getName(), now, true);
        String accessType = AccessType.OWNER.toString();
        // The entry is cached before the parent lookup, so it exists even when the parent is
        // missing; a root location is only cached.
        fCache.put(child, f);

        LOGGER.finest("Added " + child + " to cache. Checking if it has parent..");
        if (child.hasParent()) {
            LOGGER.finest("Location " + child + " has parent. Attempting to retrieve...");
            final Folder parentFolder = fCache.getIfPresent(child.getParentLocation());
            if (parentFolder != null) {
                LOGGER.finest("Found parent in cache (" + child.getParentLocation() + "). Updating cache...");
                accessType = (String)parentFolder.getMetaData().getExtra(ACCESS_TYPE);
                parentFolder.addFolder(f.getMetaData());
                parentFolder.getMetaData().setLastModified(now.getTime());
            } else {
                LOGGER.severe("No parent for location " + child + ". " + GDSOriginIdProperty.getProperty());
            }
        }

        // the new folder inherits the parent's access type, or OWNER if the parent is not cached
        final FolderMetadata fmd = f.getMetaData();
        fmd.putExtra(ACCESS_TYPE, accessType);
        // New folders always start unshared, whatever the parent's SHARED value.
        fmd.putExtra(SHARED, false);
    }

    @Override
    public void addFile(final Location child, final FileMetadata metadata) {
        LOGGER.finest("addFile(" + child + ", + " + metadata + ")");
        LOGGER.finest("Checking if file has parent..");
        final Location parentLocation = child.getParentLocation();
        final Folder parent = fCache.getIfPresent(parentLocation);
        if (parent != null) {
            LOGGER.finest("Location has parent.");
            // Checked before addFile so only a new name updates the parent's last-modified;
            // replacing an existing entry leaves it as it was. The time comes from the given
            // metadata, not the clock.
            final boolean contains = parent.hasFile(child.getName());
            parent.addFile(metadata);
            LOGGER.finest("File added.");
            if (!contains) {
                parent.getMetaData().setLastModified(metadata.getLastModified());
                LOGGER.finest("Parent metadata updated.");
            }
        } else {
            LOGGER.severe("No parent for location " + child + ". " + GDSOriginIdProperty.getProperty());
        }
    }

    /**
     * Unlike the addFile methods, a missing parent is ignored without logging.
     */
    @Override
    public void removeFile(final Location child) {
        LOGGER.finest("removeFile(" + child + ")");
        final Location parentLocation = child.getParentLocation();
        final Folder parent = fCache.getIfPresent(parentLocation);
        if (parent != null) {
            parent.removeFile(child.getName());
            parent.getMetaData().setLastModified(new Date().getTime());
        }
    }

    @Override
    public void removeFolder(final Location child) {
        LOGGER.finest("removeFolder(" + child + ")");
        LOGGER.finest("Checking if location has parent.");
        if (child.hasParent()) {
            LOGGER.finest("Location has parent.");
            final Location parentLocation = child.getParentLocation();
            LOGGER.finest("Getting parent location (" + parentLocation + ").");
            final Folder parent = fCache.getIfPresent(parentLocation);
            if (parent != null) {
                parent.removeFolder(child.getName());
                parent.getMetaData().setLastModified(new Date().getTime());
            }
        }
        // Runs even for a root or an uncached parent, dropping only this folder's own entry;
        // cached descendants remain unless recursiveRemoveFolder is used.
        fCache.invalidate(child);
    }

    /**
     * A Location with its own cached entry, or listed as a folder in its cached parent, is treated
     * as a folder. Anything else is removed as a file from its parent listing.
     */
    @Override
    public void removeFileOrFolder(final Location child) {
        LOGGER.finest("removeFileOrFolder(" + child + ")");
        // A root has no parent, so only its own cache entry can mark it as a folder.
        final Folder parent = child.hasParent() ? fCache.getIfPresent(child.getParentLocation()) : null;
        if (fCache.getIfPresent(child) != null || (parent != null && parent.hasFolder(child.getName()))) {
            LOGGER.finest("Folder " + child.toString() + " found in cache. Removing.");
            removeFolder(child);
        } else {
            LOGGER.finest("Folder " + child.toString() + " not found in cache. Attempting to remove file instead.");
            removeFile(child);
        }
    }

    /**
     * Walks only the cached part of the subtree, depth first: each subfolder's descendants go
     * before the subfolder, then the callback fires with its URI. For a, a/b and a/b/c all cached,
     * callbacks fire for a/b/c then a/b; the starting folder gets none.
     */
    @Override
    public void recursiveRemoveFolder(final Location child, final FireFolderCallback callback) {
        LOGGER.finest("recursiveRemoveFolder(" + child + ", callback)");
        final Folder folder = getIfPresent(child);
        if (folder != null) {
            final Set<FolderMetadata> folders = folder.getFolders();
            final StorageURI childUri = child.getStorageURI();
            for (final FolderMetadata f : folders) {
                // Child URIs come from this location's URI plus each listed name, so the walk
                // follows the listing rather than cache keys.
                final StorageURI p = new StorageURI(childUri, f.getName());
                final Location childLoc = new DirectLocation(p);
                recursiveRemoveFolder(childLoc, callback);
                removeFolder(childLoc);
                callback.callback(p);
            }
        }
        removeFolder(child);
    }

    @Override
    public void moveFile(final Location from, final Location to) {
        LOGGER.finest("moveFile(" + from + "," + to.toString() + ")");
        removeFile(from);

        // The destination parent is invalidated rather than edited, so its listing, moved file
        // included, is rebuilt on its next get.
        final Location newParent = to.getParentLocation();
        fCache.invalidate(newParent);
    }

    /**
     * Cached trees at both source and destination are dropped and {@code to} is added to its
     * parent's listing. Its own entry is then invalidated so the next get loads it again.
     */
    @Override
    public void moveFolder(final Location from, final Location to) {
        LOGGER.finest("moveFolder(" + from + "," + to + ")");
        // Callbacks are no-ops because this removal is only cache bookkeeping.
        recursiveRemoveFolder(from, new FireFolderCallback() {

            @Override
            public void callback(final StorageURI folderMoved) {
                // don't care about these
            }
        });

        recursiveRemoveFolder(to, new FireFolderCallback() {

            @Override
            public void callback(final StorageURI folderMoved) {
                // don't care about these
            }
        });

        // Puts to into its parent's listing with the parent's access type; the invalidate after it
        // drops only to's own entry, not that listing.
        addFolder(to);

        fCache.invalidate(to);

    }

    @Override
    public Folder get(final Location location) throws ProviderException {
        LOGGER.finest("get(" + location + ")");
        Folder folder = fCache.getIfPresent(location);
        if (folder == null) {
            LOGGER.finest("Folder wasn't in map");
            // On a miss the cache's get is used; ProviderIOException passes through unchanged, and
            // any other failure becomes ResourceNotFoundException for this location's URI.
            try {
                folder = fCache.get(location);
            } catch (final ProviderIOException e) {
                throw e;
            } catch (final Exception e) {
                throw new ResourceNotFoundException(location.getStorageURI());
            }
        }
        return folder;
    }

    @Override
    public Folder getIfPresent(final Location location) {
        LOGGER.finest("getIfPresent(" + location + ")");
        return fCache.getIfPresent(location);
    }
}

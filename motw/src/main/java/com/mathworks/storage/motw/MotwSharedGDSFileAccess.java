/*
 * Presents content that other users have shared as a virtual tree, and serves provider file
 * operations on that tree. The levels are the root, then the sharing user, then the shared
 * folder's name, then a path inside that folder. Each method parses the URI path into a
 * MotwSharedContentPath and branches on its depth. The three virtual levels are answered from a
 * SharedFolders snapshot built from one shared-folders list request. Deeper paths are resolved to
 * real GDS resources and passed to GDSFileAccess as LinkedLocations. The snapshot is fetched
 * lazily, and invalidateCache drops it so that the next lookup lists the shares again.
 */
package com.mathworks.storage.motw;

import com.mathworks.storage.gds.GDSFileAccess;
import com.mathworks.storage.gds.GDSRequester;
import com.mathworks.storage.gds.LinkedLocation;
import com.mathworks.storage.gds.Location;
import com.mathworks.storage.gds.requests.WrappedSharedFoldersListRequest;
import com.mathworks.storage.provider.FileAttributes;
import com.mathworks.storage.provider.FileMetadata;
import com.mathworks.storage.provider.Folder;
import com.mathworks.storage.provider.FolderAttributes;
import com.mathworks.storage.provider.FolderListEntry;
import com.mathworks.storage.provider.FolderMetadata;
import com.mathworks.storage.provider.PermissionDeniedException;
import com.mathworks.storage.provider.ProviderChannel;
import com.mathworks.storage.provider.ProviderException;
import com.mathworks.storage.provider.ResourceNotFoundException;
import com.mathworks.storage.provider.StorageURI;
import com.mathworks.webservices.gds.model.Resource;
import com.mathworks.webservices.gds.model.fileaccess.SharedContentListResponse;

import java.util.Set;

final class MotwSharedGDSFileAccess {

    /**
     * Performs every operation on real locations, and keeps its own cache, which invalidateCache
     * clears together with the snapshot.
     */
    private final GDSFileAccess fGDSFileAccess;
    private final GDSRequester fRequester;
    /**
     * Snapshot that lookups read; null means the next getSharedFolders call must list the shares
     * from the server again.
     */
    private SharedFolders fSharedFolders = null;
    /**
     * Last snapshot built, kept across invalidateCache so that an unchanged listing can reuse the
     * earlier instance.
     */
    private SharedFolders fSharedFoldersStore = null;

    MotwSharedGDSFileAccess(final GDSFileAccess gdsFileAccess,
                            final GDSRequester requester) {
        fGDSFileAccess = gdsFileAccess;
        fRequester = requester;
    }

    /**
     * Clears fSharedFolders but not fSharedFoldersStore, so the next lookup lists the shares again
     * yet can fall back to the stored snapshot if nothing changed.
     */
    void invalidateCache() {
        fGDSFileAccess.invalidateCache();
        fSharedFolders = null;
    }

    /**
     * The root and user-name levels are virtual folders, so they hold no files. A shared content
     * name is checked against its user's cached folder, and only deeper paths reach GDS.
     */
    boolean fileExists(final StorageURI uri) throws ProviderException {
        final MotwSharedContentPath sharedURI = new MotwSharedContentPath(uri.getPath());
        if (sharedURI.isRoot()) {
            return false;
        } else if (sharedURI.isUserName()) {
            return false;
        } else if (sharedURI.isSharedContentName()) {
            final Folder folderMetadata = getFolderFromCache(uri.getParent());
            return folderMetadata != null && folderMetadata.hasFile(uri.getName());
        } else {
            final Location realLeaf = makeLinkedLocation(uri, sharedURI);
            return fGDSFileAccess.fileExists(realLeaf);
        }
    }

    /**
     * The root always exists. User and share names exist only when the parent's cached Folder
     * lists them, so a name missing from the snapshot gives false without a server call.
     */
    boolean folderExists(final StorageURI uri) throws ProviderException {
        final MotwSharedContentPath sharedURI = new MotwSharedContentPath(uri.getPath());
        if (sharedURI.isRoot()) {
            return true;
        } else if (sharedURI.isUserName() || sharedURI.isSharedContentName()) {
            final Folder folderMetadata = getFolderFromCache(uri.getParent());
            return folderMetadata != null && folderMetadata.hasFolder(uri.getName());
        } else {
            final Location realLeaf = makeLinkedLocation(uri, sharedURI);
            return fGDSFileAccess.folderExists(realLeaf);
        }
    }

    /**
     * Only paths inside a shared folder can be created; the virtual levels are read-only, so any
     * other path throws PermissionDeniedException.
     */
    void createFile(final StorageURI uri) throws ProviderException {
        final MotwSharedContentPath sharedURI = new MotwSharedContentPath(uri.getPath());
        if (sharedURI.hasRelativePath()) {
            final Location realLeaf = makeLinkedLocation(uri, sharedURI);
            fGDSFileAccess.createFile(realLeaf);
        } else {
            throw new PermissionDeniedException(uri);
        }
    }

    void createFolder(final StorageURI uri) throws ProviderException {
        final MotwSharedContentPath sharedURI = new MotwSharedContentPath(uri.getPath());
        if (sharedURI.hasRelativePath()) {
            final Location realLeaf = makeLinkedLocation(uri, sharedURI);
            fGDSFileAccess.createFolder(realLeaf);
        } else {
            throw new PermissionDeniedException(uri);
        }
    }

    /**
     * Nothing at root or user level can be a file. At share-name level the outcome is
     * ResourceNotFoundException or PermissionDeniedException, never a removal, so only paths
     * inside a share reach GDS.
     */
    void removeFile(final StorageURI uri) throws ProviderException {
        final MotwSharedContentPath sharedURI = new MotwSharedContentPath(uri.getPath());
        if (sharedURI.isRoot() || sharedURI.isUserName()) {
            throw new ResourceNotFoundException(uri);
        } else if (sharedURI.isSharedContentName()) {
            final Folder folderMetadata = getFolderFromCache(uri.getParent());
            if (folderMetadata == null) {
                throw new ResourceNotFoundException(uri);
            } else if (!folderMetadata.hasFile(uri.getName())) {
                throw new ResourceNotFoundException(uri);
            } else {
                throw new PermissionDeniedException(uri);
            }
        } else {
            final Location realLeaf = makeLinkedLocation(uri, sharedURI);
            fGDSFileAccess.removeFile(realLeaf);
        }
    }

    /**
     * User and share folders that exist are still refused with PermissionDeniedException rather
     * than reported as missing, so callers can tell the two cases apart.
     */
    void removeFolder(final StorageURI uri) throws ProviderException {
        final MotwSharedContentPath sharedURI = new MotwSharedContentPath(uri.getPath());
        if (sharedURI.isRoot()) {
            throw new PermissionDeniedException(uri);
        } else if (sharedURI.isUserName() || sharedURI.isSharedContentName()) {
            final Folder folderMetadata = getFolderFromCache(uri.getParent());
            if (folderMetadata == null) {
                throw new ResourceNotFoundException(uri);
            } else if (!folderMetadata.hasFolder(uri.getName())) {
                throw new ResourceNotFoundException(uri);
            } else {
                // The user or share folder exists, but virtual folders can't be removed.
                throw new PermissionDeniedException(uri);
            }
        } else {
            final Location realLeaf = makeLinkedLocation(uri, sharedURI);
            fGDSFileAccess.removeFolder(realLeaf);
        }
    }

    /**
     * Branches on the parent's depth. A child of the root is a user folder, not a file. A child of
     * a user is looked up in that user's cached folder. Anything deeper, including a direct child
     * of a share, goes to GDS.
     */
    FileAttributes getFileAttributes(final StorageURI uri) throws ProviderException {
        final MotwSharedContentPath sharedURI = new MotwSharedContentPath(uri.getPath());
        final MotwSharedContentPath parentSharedURI = sharedURI.getParent();
        if (parentSharedURI.isRoot()) {
            throw new ResourceNotFoundException(uri);
        } else if (parentSharedURI.isUserName()) {
            // Throws ResourceNotFoundException instead of returning null, so the getFile call
            // below always has a folder to look in.
            final Folder parentFolderMetadata = getParentFolderFromCache(uri);
            final FileMetadata fileMetadata = parentFolderMetadata.getFile(uri.getName());
            if (fileMetadata != null) {
                return fileMetadata;
            } else {
                throw new ResourceNotFoundException(uri);
            }
        } else {
            final Location realLeaf = makeLinkedLocation(uri, sharedURI);
            return fGDSFileAccess.getFileAttributes(realLeaf);
        }
    }

    /**
     * The root's attributes come from the snapshot's root Folder. User and share folders take the
     * metadata stored in their parent's Folder, so they cost no GDS call.
     */
    FolderAttributes getFolderAttributes(final StorageURI uri) throws ProviderException {
        final MotwSharedContentPath sharedURI = new MotwSharedContentPath(uri.getPath());
        if (sharedURI.isRoot()) {
            final Folder folderMetadata = getFolderFromCache(uri);
            if (folderMetadata == null) {
                throw new ResourceNotFoundException(uri);
            } else {
                return folderMetadata.getMetaData();
            }
        } else if (sharedURI.isUserName() || sharedURI.isSharedContentName()) {
            final Folder parentFolderMetadata = getParentFolderFromCache(uri);
            final FolderMetadata folderMetadata = parentFolderMetadata.getFolder(uri.getName());
            if (folderMetadata != null) {
                return folderMetadata;
            } else {
                throw new ResourceNotFoundException(uri);
            }
        } else {
            final Location realLeaf = makeLinkedLocation(uri, sharedURI);
            return fGDSFileAccess.getFolderAttributes(realLeaf);
        }
    }

    /**
     * A parent at root or user level means the URI names a user or a share, which cannot be
     * opened. Rejecting these first also keeps makeLinkedLocation's precondition that the path
     * lies inside a share.
     */
    ProviderChannel getChannel(final StorageURI uri, final boolean create, final boolean truncate, final boolean append)
            throws ProviderException {
        final MotwSharedContentPath sharedURI = new MotwSharedContentPath(uri.getPath());
        final MotwSharedContentPath parentURI = sharedURI.getParent();
        if (parentURI.isRoot() || parentURI.isUserName()) {
            throw new PermissionDeniedException(uri);
        } else {
            final Location realLeaf = makeLinkedLocation(uri, sharedURI);
            return fGDSFileAccess.getChannel(realLeaf, create, truncate, append);
        }
    }

    ProviderChannel getReadOnlyChannel(final StorageURI uri) throws ProviderException {
        final MotwSharedContentPath sharedURI = new MotwSharedContentPath(uri.getPath());
        if (sharedURI.isRoot() || sharedURI.isUserName()) {
            throw new ResourceNotFoundException(uri);
        } else {
            final Location realLeaf = makeLinkedLocation(uri, sharedURI);
            return fGDSFileAccess.getReadOnlyChannel(realLeaf);
        }
    }

    /**
     * The root and user levels list from the snapshot. A share folder or any deeper path is
     * resolved to its real resource, and GDS lists it under the caller's virtual URI.
     */
    FolderListEntry[] listFolder(final StorageURI uri) throws ProviderException {
        final MotwSharedContentPath sharedURI = new MotwSharedContentPath(uri.getPath());
        if (sharedURI.isRoot() || sharedURI.isUserName()) {
            final Folder folderMetadata = getFolderFromCache(uri);
            // null when the user is not in the listing
            if (folderMetadata == null) {
                throw new ResourceNotFoundException(uri);
            }
            final Set<FolderListEntry> entriesSet = folderMetadata.listEntries();
            return entriesSet.toArray(new FolderListEntry[entriesSet.size()]);
        } else {
            // Calls getResolvedResource directly rather than makeLinkedLocation, so a share name
            // itself, whose parent has no real resource, can still be listed.
            final Resource sharedResource = getResolvedResource(uri, sharedURI);
            final LinkedLocation location = new LinkedLocation(uri, sharedResource);
            return fGDSFileAccess.listFolder(location);
        }
    }

    /**
     * Both ends must lie inside a shared folder; makeLocationForMove checks the source and then
     * the target before GDS is called.
     */
    void moveFile(final StorageURI sourceUri, final StorageURI targetUri, final boolean overwrite)
            throws ProviderException {
        final Location sourceLocation = makeLocationForMove(sourceUri);
        final Location targetLocation = makeLocationForMove(targetUri);
        fGDSFileAccess.moveFile(sourceLocation, targetLocation, overwrite);
    }

    public void moveFolder(final StorageURI sourceUri, final StorageURI targetUri, final boolean overwrite)
            throws ProviderException {
        final Location sourceLocation = makeLocationForMove(sourceUri);
        final Location targetLocation = makeLocationForMove(targetUri);
        fGDSFileAccess.moveFolder(sourceLocation, targetLocation, overwrite);
    }

    /**
     * Gives both move methods the same rule as createFile: only paths with a relative part map to
     * a real location.
     */
    private Location makeLocationForMove(final StorageURI uri) throws ProviderException {
        final MotwSharedContentPath sharedURI = new MotwSharedContentPath(uri.getPath());
        if (sharedURI.hasRelativePath()) {
            return makeLinkedLocation(uri, sharedURI);
        } else {
            throw new PermissionDeniedException(uri);
        }
    }

    private Folder getFolderFromCache(final StorageURI uri) throws ProviderException {
        return getSharedFolders(uri).getFolder(uri);
    }

    /**
     * Looks up the parent folder like getFolderFromCache, but reports a missing parent as
     * ResourceNotFoundException for the child URI.
     */
    private Folder getParentFolderFromCache(final StorageURI uri) throws ProviderException {
        final Folder folderMetadata = getFolderFromCache(uri.getParent());
        if (folderMetadata == null) {
            throw new ResourceNotFoundException(uri);
        } else {
            return folderMetadata;
        }
    }

    /**
     * On the first call the store is empty, so it takes the new listing, which then equals itself,
     * and fSharedFolders becomes that instance. After invalidateCache, a listing that isSame as
     * the store reuses the stored instance, while a listing that differs replaces both fields.
     */
    private SharedFolders getSharedFolders(final StorageURI uri) throws ProviderException {
        // Only get the shared folders metadata the first time we need it
        if (fSharedFolders == null) {
            PackageLogger.LOGGER.fine("Listing SharedFolders");
            final WrappedSharedFoldersListRequest request = new WrappedSharedFoldersListRequest();
            final SharedContentListResponse sharedContentListResponse =
                    fRequester.makeRequest(request, uri);
            // The snapshot is keyed under the URI's root, so getFolder only finds folders below
            // that same root.
            final SharedFolders sharedFolders = new SharedFolders(uri.getRoot(),
                                                                  sharedContentListResponse.getSharedContents());
            // Initialize fSharedFoldersStore to sharedFolders for the first time
            if (fSharedFoldersStore == null) {
                fSharedFoldersStore = sharedFolders;
            }

            // Initialize fSharedFolders to the current shared folders information only if
            // there is a change from the previous returned shared folders information.
            if (!sharedFolders.equals(fSharedFoldersStore)) {
                fSharedFolders = sharedFolders;
                fSharedFoldersStore = fSharedFolders;
            } else {
                fSharedFolders = fSharedFoldersStore;
            }
        }
        return fSharedFolders;
    }

    /**
     * Resolves both the parent and the leaf to real resources, so GDS receives the leaf together
     * with a located parent. Either resolution throws ResourceNotFoundException when the user or
     * the share is absent from the snapshot.
     */
    private Location makeLinkedLocation(final StorageURI uri,
                                        final MotwSharedContentPath sharedURI) throws ProviderException {
        // Callers must pass a path that has a relative part, because a virtual level has no real
        // resource to serve as the parent.
        if (sharedURI.isRoot() || sharedURI.isUserName() || sharedURI.isSharedContentName()) {
            // We don't know the real parent of a shared content name directly under the root or a user name,
            // so we can't make a LinkedLocation
            throw new IllegalArgumentException("Can not create a LinkedLocation because don't know real parent of " + sharedURI);
        } else {
            // The parent can be the share itself; it still resolves, because resolveResource finds
            // the share by user and name and joins an empty relative part.
            final Resource realParent = getResolvedResource(uri.getParent(), sharedURI.getParent());
            final Location actualParentLocation = new LinkedLocation(uri.getParent(), realParent);
            final Resource realLeaf = getResolvedResource(uri, sharedURI);
            return new LinkedLocation(uri, realLeaf, actualParentLocation);
        }
    }

    /**
     * Maps the user, share name and relative path to the share's bucket and a joined path, and
     * turns a null from the snapshot into ResourceNotFoundException for this URI.
     */
    private Resource getResolvedResource(final StorageURI uri, final MotwSharedContentPath sharedURI)
            throws ProviderException {
        final SharedFolders sharedFolders = getSharedFolders(uri);
        final Resource resolvedResource =
                sharedFolders.resolveResource(sharedURI.getUserName(), sharedURI.getSharedContentName(),
                        sharedURI.getRelativePath());
        if (null == resolvedResource) {
            throw new ResourceNotFoundException(uri);
        }
        return resolvedResource;
    }


}

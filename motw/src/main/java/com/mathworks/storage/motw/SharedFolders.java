/*
 * Holds one snapshot of the content other users have shared: a map from virtual folder URIs to
 * Folder objects, plus the raw shared-content list that real resources are resolved from. The
 * constructor builds the map once. The root Folder gets one subfolder per sharing user, and each
 * user Folder gets one subfolder per shared folder. equals and isSame compare two snapshots by
 * folder keys and subfolder names only, which lets the caller keep an earlier snapshot when a
 * fresh listing shows no change.
 */
package com.mathworks.storage.motw;

import com.mathworks.storage.provider.Folder;
import com.mathworks.storage.provider.FolderMetadata;
import com.mathworks.storage.provider.StorageURI;
import com.mathworks.webservices.gds.model.Resource;
import com.mathworks.webservices.gds.model.fileaccess.SharedContent;
import com.mathworks.webservices.gds.model.fileaccess.SharedFolderSummary;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;

final class SharedFolders {

    /**
     * Keys are only the root URI and the root-plus-user URIs; shares appear as metadata inside
     * user Folders, not as keys.
     */
    private final Map<StorageURI, Folder> fFolders;
    /**
     * Kept as received, because resolveResource needs each share's bucket and path, which the
     * Folder map does not hold.
     */
    private final List<SharedContent> fSharedContentList;

    SharedFolders(final StorageURI rootURI, final List<SharedContent> sharedContentList) {
        fSharedContentList = sharedContentList;
        fFolders = makeFolderMap(rootURI, fSharedContentList);
    }

     /**
      * Matches on name alone, so two entries with different dates or writable flags still count as
      * present.
      */
     private boolean containsMetadataWithName(final Set<FolderMetadata> folderMetadatas,
                                              final FolderMetadata folderMetadata) {
        for (FolderMetadata item : folderMetadatas) {
            if (item.getName().equals(folderMetadata.getName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean equals(Object other){
        if (other == null) return false;

        if (!SharedFolders.class.isAssignableFrom(other.getClass())) {
            return false;
        }

        // Accepts a SharedFolders or any subclass and then compares the two with isSame.
        return isSame((SharedFolders)other);
    }

    /**
     * Determines if the other SharedFolders object has changed from this one.
     *
     * Ignores any order that the folder/file metadata in the respective object are stored,
     * to avoid having to depend/assume anything about the order of the server response.
     */
    public boolean isSame(SharedFolders other) {
        // If the maps are differently sized then they are not the same...
        if (fFolders.size() != other.fFolders.size()) {
            return false;
        }

        // If the maps are directly equal through the folder metadata, then any further comparison is unnecessary...
        if (fFolders.equals(other.fFolders)) {
            // Map equality depends on Folder.equals. When it fails, the loop below tries again
            // with a looser comparison by name only.
            return true;
        }

        // Otherwise, compare the individual entries...
        for (Map.Entry<StorageURI,Folder> thisEntry : fFolders.entrySet()) {

            StorageURI url = thisEntry.getKey();
            Folder thisFolder = thisEntry.getValue();

            // The sizes are already equal, so a key missing from the other map means the two key
            // sets differ.
            if (!other.fFolders.containsKey(url)) {
                return false;
            }

            Folder otherFolder = other.fFolders.get(url);

            // Compares only subfolder names, not files or metadata fields. For example, a share
            // renamed from A to B makes the snapshots differ, but a share whose last-modified date
            // changed keeps them the same.
            Set<FolderMetadata> thisSubfolders = thisFolder.getFolders();
            Set<FolderMetadata> otherSubfolders = otherFolder.getFolders();

            // Check each of this folder's subfolder's metadata is present in the other.
            for (FolderMetadata thisFolderMetadata : thisSubfolders) {
                if (!containsMetadataWithName(otherSubfolders, thisFolderMetadata)) {
                    return false;
                }
            }

            // Check each of other's subfolder's metadata is present in this.
            for (FolderMetadata otherFolderMetadata : otherSubfolders) {
                if (!containsMetadataWithName(thisSubfolders, otherFolderMetadata)) {
                    return false;
                }
            }

        }

        return true;
    }

    /**
     * Finds the first content entry from the user, then the first share with that name in it, and
     * joins the share's path with relativePath through java.io.File, keeping the bucket. With "/"
     * as separator, share path /x and relative path a/b give /x/a/b. Returns null if either lookup
     * fails.
     */
    Resource resolveResource(final String userName, final String sharedContentName,
                             final String relativePath) {
        final SharedContent sharedContent = findContentSharedBy(fSharedContentList, userName);
        if (sharedContent == null) {
            return null;
        }
        final SharedFolderSummary sharedFolder = findSharedFolderCalled(sharedContent, sharedContentName);
        if (sharedFolder == null) {
            return null;
        }
        final Resource resource = sharedFolder.getResource();
        final File newPath = new File(resource.getPath(), relativePath);
        return new Resource().withBucket(resource.getBucket()).withPath(newPath.getPath());
    }

    /**
     * Returns null for any URI that is not a key, including share folders and any path inside
     * them.
     */
    Folder getFolder(final StorageURI folderURI) {
        return fFolders.get(folderURI);
    }

    /**
     * Every root and user Folder gets the same current timestamp and false as its third argument.
     * Share metadata instead takes its date and writable flag from the server's summary.
     */
    private static Map<StorageURI, Folder> makeFolderMap(
            final StorageURI rootURI, final List<SharedContent> sharedContentList) {
        final Map<StorageURI, Folder> map = new HashMap<StorageURI, Folder>();
        final Date now = new Date();
        // The "virtual" root folder, containing just the users who have shared content with the current user.
        final Folder rootFolder = new Folder("/", now, false);
        map.put(rootURI, rootFolder);
        for (SharedContent sharedContent : sharedContentList) {
            String userName = sharedContent.getSharedBy();
            final Folder userFolder = new Folder(userName, now, false);
            // A later entry with the same user name replaces the earlier user Folder in the map.
            map.put(new StorageURI(rootURI, userName), userFolder);
            rootFolder.addFolder(userFolder.getMetaData());
            for (SharedFolderSummary sharedFolder : sharedContent.getSharedFolders()) {
                userFolder.addFolder(new FolderMetadata(
                        sharedFolder.getName(), sharedFolder.getLastModifiedDate(), sharedFolder.isWritable()));
            }
        }
        return map;
    }

    /**
     * CollectionUtils.find returns the first element the predicate accepts, or null if none does;
     * names are compared with String.equals, so the match is exact and case-sensitive.
     */
    private static SharedContent findContentSharedBy(final List<SharedContent> sharedContentList,
                                                     final String userName) {
        return (SharedContent)CollectionUtils
                .find(sharedContentList,
                        new Predicate() {
                            public boolean evaluate(final Object object) {
                                final SharedContent sharedContent = (SharedContent)object;
                                return sharedContent.getSharedBy().equals(userName);
                            }
                        });
    }

    /**
     * Searches only the given user's shares, so two users may each have a share with the same name
     * without clashing.
     */
    private static SharedFolderSummary findSharedFolderCalled(final SharedContent sharedContent,
                                                              final String sharedContentName) {
        return (SharedFolderSummary)CollectionUtils
                .find(sharedContent.getSharedFolders(),
                        new Predicate() {
                            public boolean evaluate(final Object object) {
                                final SharedFolderSummary sharedFolder = (SharedFolderSummary)object;
                                return sharedFolder.getName().equals(sharedContentName);
                            }
                        });
    }

}

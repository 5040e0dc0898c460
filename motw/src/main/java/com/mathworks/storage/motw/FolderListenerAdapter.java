/*
 * Wraps a MotwFolderListener so that provider events carrying StorageURIs reach it as File paths
 * under the local mount point. Equality depends on the wrapped listener alone, so a fresh wrapper
 * can stand in for an earlier one on removal.
 */
package com.mathworks.storage.motw;

import com.mathworks.storage.provider.StorageURI;
import com.mathworks.storage.provider.motwsupport.FolderListener;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.logging.Level;

public class FolderListenerAdapter implements FolderListener {
    private final File fMountPoint;
    private final StorageURI fMountedLocation;
    private final MotwFolderListener fMotwFolderListener;

    public FolderListenerAdapter(MotwFolderListener wrapped, File mountPoint, StorageURI location) {
        fMotwFolderListener = wrapped;
        fMountPoint = mountPoint;
        fMountedLocation = location;
    }

    public void folderCreated(StorageURI newFolder) {
        fMotwFolderListener.folderCreated(makeFile(newFolder));
    }

    public void folderRemoved(StorageURI removedFolder) {
        fMotwFolderListener.folderRemoved(makeFile(removedFolder));
    }

    @Override
    public int hashCode() {
        return fMotwFolderListener.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof FolderListenerAdapter) {
            FolderListenerAdapter fla = (FolderListenerAdapter) obj;
            return fMotwFolderListener.equals(fla.fMotwFolderListener);
        } else {
            return false;
        }
    }

    private File makeFile(StorageURI location) {
         // Example: mounted path /a/b and event path /a/b/c/d relativize to c/d, giving
         // mountPoint/c/d; a path outside the mounted one comes back unchanged from relativize and
         // is appended whole.
         URI rel = createURIPath(fMountedLocation.getPath()).relativize(createURIPath(location.getPath()));
        return new File(fMountPoint, rel.getPath());
    }

    private URI createURIPath(String path) {
        try {
            // Builds a path-only URI, so characters such as spaces are quoted before relativize
            // compares the paths.
            return new URI(null, null, path, null);
        } catch (URISyntaxException ex) {
            PackageLogger.LOGGER.log(Level.SEVERE, "Failed to make URI for path " + path, ex);
            throw new IllegalArgumentException(ex);
        }
    }
}

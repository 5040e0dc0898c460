/*
 * Command-line mounter that checks its two arguments, starts a file system adapter on its own
 * thread, mounts the given location at an empty directory and a shared-folder form of it at a
 * "Shared" subfolder, then attaches one logging listener to both mounts. The MotwInterface for
 * each mount is fetched from MotwInterfaceRegistry by its mount-point File after addMount, so the
 * lookup must follow the mounting. If a setup step throws a RuntimeException, the adapter is
 * stopped before the exception propagates; otherwise a shutdown hook removes the mounts and stops
 * the adapter when the JVM exits.
 */
package com.mathworks.storage.motw;

import com.mathworks.storage.filesystemadapter.FileSystemAdapter;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.logging.Logger;

public class ExampleMounter {
    private ExampleMounter() {
    }

    public static void main(String[] args) {
        if (args.length != 2) {
            System.err.println("Mounter LOCATION MOUNT-POINT");
            System.exit(1); // Exit status 1 as a program failure
        }

        URI location = URI.create(args[0]);
        File mountPoint = new File(args[1]);

        // Short-circuiting keeps list() from being called on a path that is missing or not a
        // directory, and a directory with any entry is rejected.
        if (!mountPoint.exists() || !mountPoint.isDirectory() || mountPoint.list().length != 0) {
            System.err.println("Mount point must specify an existing, empty directory.");
            System.exit(1); // Exit status 1 as a program failure
        }

        final FileSystemAdapter adapter = new MotwFileSystemAdapter();
        startAdapter(adapter);
        try {
            adapter.addMount(location, mountPoint);

            File motwSharedFolder = new File(mountPoint, "Shared");
            if (!motwSharedFolder.exists() && !motwSharedFolder.mkdir()) {
                throw new RuntimeException("Failed to created Shared folder " + motwSharedFolder);
            }

            adapter.addMount(makeSharedFolderURI(location), motwSharedFolder);

            MotwInterface realm = MotwInterfaceRegistry.getMotwInterface(mountPoint);
            MotwInterface motwSharedRealm = MotwInterfaceRegistry.getMotwInterface(motwSharedFolder);

            LoggingFolderListener folderListener = new LoggingFolderListener(realm, motwSharedRealm);
            realm.addMotwFolderListener(folderListener);
            motwSharedRealm.addMotwFolderListener(folderListener);
        } catch (RuntimeException theException) {
            // An IllegalStateException from stopping is swallowed so that the original setup
            // failure is the one rethrown.
            try {
                stopAdapter(adapter);
            } catch (IllegalStateException ex) { /* eat the exception */ }
            throw theException;
        }

        // Registered only after setup succeeds; main then returns, and the JVM keeps running while
        // the non-daemon adapter thread is still inside start().
        addShutdownHook(adapter);
    }


    private static void startAdapter(final FileSystemAdapter adapter) {
        new Thread(new Runnable() {
            public void run() {
                adapter.start();
            }
        }).start();
    }

    private static void addShutdownHook(final FileSystemAdapter adapter) {
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override public void run() {
                stopAdapter(adapter);
            }
        });
    }

    private static void stopAdapter(final FileSystemAdapter adapter) {
        System.err.print("Removing mount points ... ");
        adapter.removeAllMounts();
        System.err.print("and stopping adapter ... ");
        adapter.stop();
        System.err.println(".. done!");
    }

    /**
     * Swaps only the scheme for MotWSharedFolderProvider.SCHEME, keeping authority, path, query
     * and fragment, and turns a malformed result into IllegalArgumentException.
     */
    private static URI makeSharedFolderURI(URI location) {
        try {
            return new URI(MotWSharedFolderProvider.SCHEME, location.getAuthority(), location.getPath(),
                location.getQuery(), location.getFragment());
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("Can not form shared folder URI from " + location, e);
        }
    }

    /**
     * One instance listens on both mounts, so creating a "clear-cache" folder in either
     * invalidates both caches and then deletes that marker folder, while "reset-provider" resets
     * both providers and stays in place; other names are only logged.
     */
    private static class LoggingFolderListener implements MotwFolderListener {
        private final Logger fLogger = Logger.getLogger("FolderCreationAndRemoval");
        private final MotwInterface fUsersFiles;
        private final MotwInterface fSharedFiles;

        private LoggingFolderListener(MotwInterface usersFiles, MotwInterface sharedFiles) {
            fUsersFiles = usersFiles;
            fSharedFiles = sharedFiles;
        }

        @Override
        public void folderCreated(File f) {
            fLogger.info("MotwFolderListener.folderCreated: " + f);
            if (f.getName().equals("clear-cache")) {
                fUsersFiles.invalidateCache();
                fSharedFiles.invalidateCache();
                if (!f.delete()) {
                    fLogger.severe("MotwFolderListener.folderCreated: Failed to delete " + f);
                }
            } else if (f.getName().equals("reset-provider")) {
                fUsersFiles.reset();
                fSharedFiles.reset();
            }
        }

        @Override
        public void folderRemoved(File f) {
            fLogger.info("MotwFolderListener.folderRemoved: " + f);
        }
    }
}

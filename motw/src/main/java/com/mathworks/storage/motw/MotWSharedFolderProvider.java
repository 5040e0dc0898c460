/*
 * Serves the motw-shared scheme by forwarding file and folder requests to a
 * MotwSharedGDSFileAccess. That object is either built up front from a supplied FileAccess and
 * cache builder, or built on first use. In the second case initializeIfNeeded calls initialize,
 * which has loginIfNeeded ask the client factory for a logged-in GDSClient at the scheme root,
 * then wraps that client's FileAccess. Each delegating method therefore runs initializeIfNeeded
 * before it takes fLock and touches the shared access object. Folder creation, removal and moves
 * are reported through the inherited fireFolder methods.
 */
package com.mathworks.storage.motw;

import com.google.common.cache.CacheBuilder;
import com.mathworks.storage.gds.GDSClientFactory;
import com.mathworks.storage.gds.GDSFileAccess;
import com.mathworks.storage.gds.GDSRequester;
import com.mathworks.storage.gds.LazyGDSClientFactory;
import com.mathworks.storage.provider.FileAttributes;
import com.mathworks.storage.provider.FolderAttributes;
import com.mathworks.storage.provider.FolderListEntry;
import com.mathworks.storage.provider.PermissionDeniedException;
import com.mathworks.storage.provider.ProviderChannel;
import com.mathworks.storage.provider.ProviderException;
import com.mathworks.storage.provider.StorageURI;
import com.mathworks.storage.provider.motwsupport.AbstractListenableAndInvalidatableProvider;
import com.mathworks.webservices.gds.FileAccess;
import com.mathworks.webservices.gds.GDSClient;

import java.net.URISyntaxException;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Every operation initializes lazily, then calls the file access under one fair lock. Folder
 * events fire only after the lock is released and the operation has succeeded.
 */
public final class MotWSharedFolderProvider extends AbstractListenableAndInvalidatableProvider {

    private static final String GDS_CLIENT_STRING = "MOTW Shared Content Provider";
    /**
     * Also the key under which MotwFileSystemAdapter maps this class, and the scheme of the login
     * URI built in loginIfNeeded.
     */
    public static final String SCHEME = "motw-shared";

    /**
     * Written before fInitialized is set to true; because that flag is volatile, a thread that
     * reads it as true also sees this reference.
     */
    private MotwSharedGDSFileAccess fMotwSharedGDSFileAccess = null;

    /**
     * Fair: waiting threads get the lock in arrival order.
     */
    private final Lock fLock = new ReentrantLock(true);
    // This flag determines whether fMotwSharedGDSFileAccess has been initialized
    // fGDSClientFactory is only initialized by the no-argument constructor
    private volatile boolean fInitialized = false;
    private GDSClientFactory fGDSClientFactory;
    /**
     * Non-null only after a login returned a client; initialize uses that as the sign that login
     * worked.
     */
    private GDSClient fGDSClient;

    /**
     * This is the constructor that gets called by reflection
     */
    public MotWSharedFolderProvider() {
        super(Executors.newSingleThreadExecutor());
        fGDSClientFactory = new LazyGDSClientFactory(GDS_CLIENT_STRING);
    }

    /**
     * The factory stays null here, so loginIfNeeded does nothing and initialize() keeps this file
     * access.
     */
    public MotWSharedFolderProvider(FileAccess fileAccess,
                                    CacheBuilder<Object, Object> cacheBuilder) {
        super(Executors.newSingleThreadExecutor());
        // The same requester goes into both the GDSFileAccess and the MotwSharedGDSFileAccess, and
        // the caller's cache builder configures the GDSFileAccess.
        final GDSRequester gdsRequester = new GDSRequester(fileAccess);
        final GDSFileAccess gdsFileAccess = new GDSFileAccess(gdsRequester, cacheBuilder, true);
        fMotwSharedGDSFileAccess = new MotwSharedGDSFileAccess(gdsFileAccess, gdsRequester);
    }

    /**
     * Initializes first because the cache belongs to the access object; unlike the folder
     * operations, no folder event is fired.
     */
    public void invalidateCache() {
        initializeIfNeeded();
        fLock.lock();
        try {
            PackageLogger.LOGGER.info("Invalidating MotWSharedFolderProvider cache.");
            fMotwSharedGDSFileAccess.invalidateCache();
        } finally {
            fLock.unlock();
        }
    }

    /**
     * Logs in against the scheme root. If either exception is caught, fGDSClient keeps its
     * previous value.
     */
    private void loginIfNeeded() {
        if (fGDSClientFactory != null) {
            // Login with StorageURI at top level
            try {
                // SCHEME plus ":///" gives the root of the scheme, with no host and the path "/".
                fGDSClient = fGDSClientFactory.makeGDSClientAndLogin(new StorageURI(SCHEME + ":///"));
            } catch (URISyntaxException e) {
                PackageLogger.LOGGER.severe("URISyntaxException implies a broken StorageURI impl.");
            } catch (PermissionDeniedException e) {
                PackageLogger.LOGGER.severe("Shouldn't be here.");
            }
        }
    }

    /**
     * Unsynchronized fast path. initialize() re-checks the flag while holding the monitor.
     */
    private void initializeIfNeeded() {
        if (fInitialized) {
            return;
        } else {
            initialize();
        }
    }

    /**
     * Synchronizes on this object, not on fLock. The flag is set only once login produced a
     * client, so login is retried by the next operation.
     */
    private synchronized void initialize() {
        // With the second constructor this branch runs on every call: no client ever appears, so
        // the flag stays false and every operation passes through this synchronized method while
        // the supplied access object is kept.
        if (!fInitialized) {
            loginIfNeeded();
            if (fGDSClient != null) {
                final GDSRequester gdsRequester = new GDSRequester(fGDSClient.getFileAccess());
                // This overload takes no cache builder, unlike the one used by the second
                // constructor.
                final GDSFileAccess gdsFileAccess = new GDSFileAccess(gdsRequester, true);
                fMotwSharedGDSFileAccess = new MotwSharedGDSFileAccess(gdsFileAccess, gdsRequester);
                fInitialized = true;
            }
        }
    }

    /**
     * Does nothing; MotwInterfaceAdapter.reset and resetWithTimeout forward here, so both are
     * no-ops for this scheme.
     */
    @Override
    public void reset() {
    }

    @Override
    public void resetWithTimeout(long timeoutMillis) {
    }

    @Override
    public void setSessionID(String sessionID) {
        // Skips initialization, so a session ID set before the first operation reaches the factory
        // before it logs in.
        fGDSClientFactory.setSessionID(sessionID);
    }

    @Override
    public boolean fileExists(StorageURI storageURI) throws ProviderException {
        initializeIfNeeded();
        fLock.lock();
        try {
            return fMotwSharedGDSFileAccess.fileExists(storageURI);
        } finally {
            fLock.unlock();
        }
    }

    @Override
    public boolean folderExists(StorageURI storageURI) throws ProviderException {
        initializeIfNeeded();
        fLock.lock();
        try {
            return fMotwSharedGDSFileAccess.folderExists(storageURI);
        } finally {
            fLock.unlock();
        }
    }

    @Override
    public void createFile(StorageURI storageURI) throws ProviderException {
        initializeIfNeeded();
        fLock.lock();
        try {
            // createFile and removeFile fire no folder event; only the folder operations do.
            fMotwSharedGDSFileAccess.createFile(storageURI);
        } finally {
            fLock.unlock();
        }
    }

    @Override
    public void createFolder(StorageURI newFolder) throws ProviderException {
        initializeIfNeeded();
        fLock.lock();
        try {
            fMotwSharedGDSFileAccess.createFolder(newFolder);
        } finally {
            fLock.unlock();
        }
        // Not reached if createFolder throws, and runs without holding fLock.
        fireFolderCreated(newFolder);
    }

    @Override
    public void removeFile(StorageURI storageURI) throws ProviderException {
        initializeIfNeeded();
        fLock.lock();
        try {
            fMotwSharedGDSFileAccess.removeFile(storageURI);
        } finally {
            fLock.unlock();
        }
    }

    @Override
    public void removeFolder(StorageURI storageURI) throws ProviderException {
        initializeIfNeeded();
        fLock.lock();
        try {
            fMotwSharedGDSFileAccess.removeFolder(storageURI);
        } finally {
            fLock.unlock();
        }
        // As in createFolder, the event is skipped when removeFolder throws and is fired without
        // fLock held.
        fireFolderRemoved(storageURI);
    }

    @Override
    public FileAttributes getFileAttributes(StorageURI storageURI) throws ProviderException {
        initializeIfNeeded();
        fLock.lock();
        try {
            return fMotwSharedGDSFileAccess.getFileAttributes(storageURI);
        } finally {
            fLock.unlock();
        }
    }

    @Override
    public FolderAttributes getFolderAttributes(StorageURI storageURI) throws ProviderException {
        initializeIfNeeded();
        fLock.lock();
        try {
            return fMotwSharedGDSFileAccess.getFolderAttributes(storageURI);
        } finally {
            fLock.unlock();
        }
    }

    @Override
    public ProviderChannel getChannel(StorageURI storageURI, boolean create, boolean truncate, boolean append) throws ProviderException {
        initializeIfNeeded();
        fLock.lock();
        try {
            // The lock covers only opening the channel; reads and writes through the returned
            // channel happen after fLock is released.
            return fMotwSharedGDSFileAccess.getChannel(storageURI, create, truncate, append);
        } finally {
            fLock.unlock();
        }
    }

    @Override
    public ProviderChannel getReadOnlyChannel(StorageURI storageURI) throws ProviderException {
        initializeIfNeeded();
        fLock.lock();
        try {
            return fMotwSharedGDSFileAccess.getReadOnlyChannel(storageURI);
        } finally {
            fLock.unlock();
        }
    }

    @Override
    public void moveFile(StorageURI oldStorageURI, StorageURI newStorageURI, boolean overwrite) throws ProviderException {
        initializeIfNeeded();
        fLock.lock();
        try {
            // Unlike moveFolder, a file move fires no event.
            fMotwSharedGDSFileAccess.moveFile(oldStorageURI, newStorageURI, overwrite);
        } finally {
            fLock.unlock();
        }
    }

    @Override
    public void moveFolder(StorageURI oldStorageURI, StorageURI newStorageURI, boolean overwrite)
        throws ProviderException {
        initializeIfNeeded();
        fLock.lock();
        try {
            fMotwSharedGDSFileAccess.moveFolder(oldStorageURI, newStorageURI, overwrite);
        } finally {
            fLock.unlock();
        }
        // A move is reported as removal of the old folder followed by creation of the new one.
        fireFolderRemoved(oldStorageURI);
        fireFolderCreated(newStorageURI);
    }

    @Override
    public FolderListEntry[] listFolder(StorageURI storageURI) throws ProviderException {
        initializeIfNeeded();
        fLock.lock();
        try {
            return fMotwSharedGDSFileAccess.listFolder(storageURI);
        } finally {
            fLock.unlock();
        }
    }

}

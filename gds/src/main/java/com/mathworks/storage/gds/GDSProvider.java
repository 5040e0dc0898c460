/*
 * Exposes a remote storage service under the "gds" URI scheme through the provider interface,
 * handing each file and folder operation to a GDSFileAccess. Every public operation first calls
 * the synchronized initialize, which logs in through the client factory when needed, sets the
 * application id from the URI authority, and builds the file access plus a cache invalidation
 * mechanism (a pub/sub ChangeSubscriber or a polling BackgroundCacheInvalidator). A fair
 * read-write lock then guards the delegated call: queries take the read lock, mutations the write
 * lock, and folder events fire after release. reset and dispose log out and clear login state
 * under the write lock, so a later operation logs in again.
 */
package com.mathworks.storage.gds;

import com.google.common.cache.CacheBuilder;
import com.mathworks.aps.pubsub.ClientException;
import com.mathworks.storage.provider.EventEntryType;
import com.mathworks.storage.provider.EventKind;
import com.mathworks.storage.provider.EventPublisher;
import com.mathworks.storage.provider.ExtendedAttributes;
import com.mathworks.storage.provider.ExtendedFeature;
import com.mathworks.storage.provider.FileAttributes;
import com.mathworks.storage.provider.FileMetadata;
import com.mathworks.storage.provider.FolderAttributes;
import com.mathworks.storage.provider.FolderListEntry;
import com.mathworks.storage.provider.FolderMetadata;
import com.mathworks.storage.provider.PermissionDeniedException;
import com.mathworks.storage.provider.ProviderChannel;
import com.mathworks.storage.provider.ProviderErrorCode;
import com.mathworks.storage.provider.ProviderException;
import com.mathworks.storage.provider.ProviderStorageInfo;
import com.mathworks.storage.provider.StorageURI;
import com.mathworks.storage.provider.motwsupport.AbstractListenableAndInvalidatableProvider;
import com.mathworks.webservices.gds.GDSClient;
import com.mathworks.webservices.gds.Notification;
import com.mathworks.webservices.gds.model.authentication.LogoutRequest;
import com.mathworks.webservices.gds.model.configurationmanagement.StorageUsageGetRequest;
import com.mathworks.webservices.gds.model.configurationmanagement.StorageUsageGetResponse;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Production constructors give the superclass a single-thread daemon executor; the fully injected
 * test constructor passes its own executor instead.
 */
final public class GDSProvider extends AbstractListenableAndInvalidatableProvider {
    private static final String GDS_CLIENT_STRING = "Storage Management Provider";
    public static final String SCHEME = "gds";
    /**
     * Long.getLong yields -1 when the property is absent or not a valid long, and that value is
     * passed unchanged to BackgroundCacheInvalidator.start.
     */
    private static final long GDS_CHANGE_INTERVAL_MILLISECS = Long.getLong("com.mathworks.storage.gds.ChangeIntervalMilliSecs", -1);

    /**
     * Stays null until loginIfNeeded gets a client from the factory; while it is null,
     * setApplication and createCacheInvalidationMechanism do nothing.
     */
    private GDSClient fGDSClient;
    private final long fChangeIntervalMilliSecs;
    /**
     * loginIfNeeded asserts this is non-null; the injected test constructor keeps that assertion
     * from running by presetting fLoggedIn.
     */
    private GDSClientFactory fGDSClientFactory; // unavailable for test ctors
    /**
     * These four flags make each setup step run once; resetState clears only fLoggedIn and
     * fApplicationSet, so after a reset login and application setup repeat while the invalidation
     * mechanism and event publishing wiring are kept.
     */
    private boolean fLoggedIn = false;
    private boolean fApplicationSet = false;
    private boolean fInvalidationMechanismSet = false;
    private boolean fPublishingSet = false;
    /**
     * Read only when a GDSFileAccess is built, so configure affects only a file access created
     * after it runs.
     */
    private boolean fWithContentCache = true;

    private BackgroundCacheInvalidator fBgCacheInvalidator;
    private ChangeSubscriber fChangeSubscriber;
    /**
     * Replaced on every publishEventsFor call; when non-null, invalidateCache publishes a
     * root-level change event through it.
     */
    EventPublisher fEventPublisher; // package level access for test
    private GDSFileAccess fGDSFileAccess;
    /**
     * Fair mode grants the lock roughly in arrival order, so a waiting writer holds back later
     * readers; the lock is reentrant, which lets resetState call invalidateCache while doReset
     * already holds the write lock.
     */
    private final ReadWriteLock fLock = new ReentrantReadWriteLock(true);
    /**
     * Read once at class load; pub/sub is attempted only when this is true and the endpoint, user
     * id, login token and AuthNZ URL are all present.
     */
    private static final boolean USE_PUB_SUB = Boolean.parseBoolean(System.getProperty("com.mathworks.storage.gds.UsePubSub", "false"));
    /**
     * Chooses both the client factory type and whether the constructor logs in at once.
     */
    private static final boolean WITH_IMMEDIATE_LOGIN = Boolean.parseBoolean(System.getProperty("com.mathworks.storage.gds.ImmediateLogin", "true"));
    private static final String PUB_SUB_ENDPOINT = System.getProperty("com.mathworks.storage.gds.PubSubEndPoint", "wss://pubsub-broker.example:443/websocket/agent");
    private static final String PUB_SUB_USERID = System.getProperty("com.mathworks.storage.gds.PubSubUserID");
    /**
     * Only the property name is stored; the token itself is read from system properties on each
     * use.
     */
    private static final String GDS_LOGINTOKEN_PROPERTY_NAME = "com.mathworks.storage.gds.LoginToken";
    private static final String AUTHNZ_URL = System.getProperty("com.mathworks.storage.gds.AuthNZURL");

    public GDSProvider() {
        this(makeClientFactory(GDS_CLIENT_STRING), GDS_CHANGE_INTERVAL_MILLISECS);
    }

    /**
     * Runs the full constructor first, which may already log in, then stores the supplied file
     * access; createCacheInvalidationMechanism builds a new one only when the field is null, so
     * this one is kept.
     */
    public GDSProvider(GDSFileAccess gdsFileAccess) {
        this(makeClientFactory(GDS_CLIENT_STRING), GDS_CHANGE_INTERVAL_MILLISECS);
        fGDSFileAccess = gdsFileAccess;
    } // constructor for test

    public GDSProvider(GDSClientFactory factory) {
        this(factory, GDS_CHANGE_INTERVAL_MILLISECS);
    }

    public GDSProvider(GDSClientFactory factory, long changeIntervalMS) { // constructor for test
        super(newExecutorService());
        // Everything that requires a GDS client must wait until we get one in a lazy fashion.
        fChangeIntervalMilliSecs = changeIntervalMS;
        fGDSClientFactory = factory;
        // With immediate login on, the provider logs in during construction instead of on the
        // first operation.
        checkImmediateLogin();
    }

    /**
     * Without a client, setApplication and createCacheInvalidationMechanism never run, so the
     * invalidator is built and started here directly.
     */
    public GDSProvider(GDSRequester requester,
                CacheBuilder<Object, Object> builder,
                GDSOpenFileFactory openFileFactory,
                ExecutorService backgroundTaskRunner,
                Notification notification,
                long changeIntervalMS) { // constructor for test
        super(backgroundTaskRunner);
        fChangeIntervalMilliSecs = changeIntervalMS;
        // Everything that requires a GDS client must wait until we get one in a lazy fashion.
        fGDSClientFactory = null;
        fGDSClient = null;
        // Presetting this keeps loginIfNeeded from using the null factory.
        fLoggedIn = true; // don't attempt to log in!
        // fWithContentCache is still its initial true here, because configure cannot have run on
        // an object still under construction.
        fGDSFileAccess = new GDSFileAccess(requester, builder, openFileFactory, fWithContentCache);
        initializeCacheInvalidator(fGDSFileAccess.getFolderCache(), fGDSFileAccess.getContentCache(), notification, changeIntervalMS);
    }

    private static GDSClientFactory makeClientFactory(String gdsClientString) {
        return WITH_IMMEDIATE_LOGIN ? new GDSClientFactorySystemProperties(gdsClientString) : new LazyGDSClientFactory(gdsClientString);
    }

    private void initializeCacheInvalidator(InvalidatableFolderCache folderCache,
                                            OpenFileContentCache contentCache,
                                            Notification notification,
                                            long changeIntervalMS) {
        // Starts polling right away with the given interval; the pub/sub branch of
        // createCacheInvalidationMechanism builds an invalidator without calling this.
        fBgCacheInvalidator = new BackgroundCacheInvalidator(notification, folderCache, contentCache);
        startCheckingForChanges(changeIntervalMS, TimeUnit.MILLISECONDS);
    }

    private static boolean usePubSub() {
        return USE_PUB_SUB && PUB_SUB_ENDPOINT != null && PUB_SUB_USERID != null &&
                        System.getProperty(GDS_LOGINTOKEN_PROPERTY_NAME) != null && AUTHNZ_URL != null;
    }

    /**
     * Returns false when the client throws ClientException or the subscription reports failure; in
     * the failure case fChangeSubscriber still holds the subscriber, so dispose still disposes it.
     */
    private boolean initPubSubMechanism() {
        Map<String, String> configMap = new HashMap<>();
        configMap.put("service.name", "gds");
        configMap.put("service.url", PUB_SUB_ENDPOINT);
        configMap.put("credentials.user", PUB_SUB_USERID);
        configMap.put("credentials.mwatoken", System.getProperty(GDS_LOGINTOKEN_PROPERTY_NAME));
        configMap.put("authnz.url", AUTHNZ_URL);
        try {
            // Needs fGDSFileAccess to exist; its only caller creates it first.
            fChangeSubscriber = new ChangeSubscriber(configMap, fGDSFileAccess.getFolderCache(), fGDSFileAccess.getContentCache());
            return fChangeSubscriber.subscriptionWasSuccessful();
        } catch (ClientException e) {
            PackageLogger.LOGGER.config("initPubSubMechanism: couldn't connect to PubSub client. Returning false. " + GDSOriginIdProperty.getProperty());
            return false;
        }
    }

    private void startCheckingForChanges(long changeIntervalMS, TimeUnit unit) {
        fBgCacheInvalidator.start(changeIntervalMS, unit);
    }

    /**
     * The lock helpers log at finest level so lock traffic can be traced; every caller pairs a
     * take with a release in a finally block.
     */
    private void takeReadLock() {
        PackageLogger.LOGGER.finest("takeReadLock");
        fLock.readLock().lock();
    }

    private void releaseReadLock() {
        PackageLogger.LOGGER.finest("releaseReadLock");
        fLock.readLock().unlock();
    }

    private void takeWriteLock() {
        PackageLogger.LOGGER.finest("takeWriteLock");
        fLock.writeLock().lock();
    }

    private void releaseWriteLock() {
        PackageLogger.LOGGER.finest("releaseWriteLock");
        fLock.writeLock().unlock();
    }

    private void checkImmediateLogin() {
        if (WITH_IMMEDIATE_LOGIN) {
            try {
                // Logs in against the root URI; a PermissionDeniedException is logged rather than
                // thrown, so construction still succeeds.
                loginIfNeeded(new StorageURI("gds:///"));
            } catch (PermissionDeniedException e) {
                PackageLogger.LOGGER.severe("Shouldn't be here. This version of the factory shouldn't be throwing. " + GDSOriginIdProperty.getProperty());
            } catch(URISyntaxException e) {
                PackageLogger.LOGGER.severe("Shouldn't be here. Implies that StorageURI is broken!! " + GDSOriginIdProperty.getProperty());
            }
        }
    }

    /**
     * fLoggedIn becomes true only after the factory returns, so a thrown PermissionDeniedException
     * leaves it false and the next operation tries again.
     */
    private void loginIfNeeded(StorageURI storageURI) throws PermissionDeniedException {
        if (!fLoggedIn) {
            assert (fGDSClientFactory != null);
            PackageLogger.LOGGER.info("Logging into GDS session. " + GDSOriginIdProperty.getProperty());
            fGDSClient = fGDSClientFactory.makeGDSClientAndLogin(storageURI);
            fLoggedIn = true;
        }
    }

    private void setApplication(StorageURI storageURI) {
        // initialize may take locks
        if (!fApplicationSet && fGDSClient != null) {
            // The application comes from the URI authority; an empty result leaves the client
            // without an application id, but the flag below is still set, so this runs once per
            // login.
            String application = new AppBucket(storageURI.getAuthority()).getApp();
            if (!application.isEmpty()) {
                PackageLogger.LOGGER.config("Setting GDS application " + application + " on client. " + GDSOriginIdProperty.getProperty());
                fGDSClient.setApplicationId(application);
            }
            fApplicationSet = true;
        }
    }

    private void createCacheInvalidationMechanism(StorageURI storageURI) {
        // initialize may take locks
        if (!fInvalidationMechanismSet && fGDSClient != null) {
            PackageLogger.LOGGER.finest("Creating cache invalidation mechanism.");
            // The constructor taking a GDSFileAccess presets this field, in which case no
            // requester is built from the client.
            if (fGDSFileAccess == null) {
                fGDSFileAccess = new GDSFileAccess(new GDSRequester(fGDSClient.getFileAccess()), fWithContentCache);
            }
            Notification notification = fGDSClient.getNotification();
            AppBucket appBucket = new AppBucket(storageURI.getAuthority());
            String application = appBucket.getApp();
            // Falls back to polling when the authority names an application other than "" or
            // "matlab_drive", when pub/sub settings are incomplete, or when subscribing fails;
            // short-circuiting means initPubSubMechanism runs only for those two applications with
            // full settings. For example, an authority whose application is "foo" goes straight to
            // polling without contacting pub/sub.
            if ((!application.equals("") && !application.equals("matlab_drive")) || !usePubSub() || !initPubSubMechanism()) {
            //available application is returned as "" when checking for an App bucket. 
                PackageLogger.LOGGER.config("PubSub not enabled or PubSub init failed. Using fallback mechanism with change interval " + fChangeIntervalMilliSecs + ". " + GDSOriginIdProperty.getProperty());
                initializeCacheInvalidator(fGDSFileAccess.getFolderCache(),
                                           fGDSFileAccess.getContentCache(),
                                           notification,
                                           fChangeIntervalMilliSecs);
            } else {
                PackageLogger.LOGGER.config("PubSub Init success. " + GDSOriginIdProperty.getProperty());
                // On the pub/sub path the invalidator is created but not started, and is handed to
                // the subscriber instead.
                fBgCacheInvalidator = new BackgroundCacheInvalidator(notification, fGDSFileAccess.getFolderCache(), fGDSFileAccess.getContentCache());
                fChangeSubscriber.setBackgroundCacheInvalidator(fBgCacheInvalidator);
            }
            fInvalidationMechanismSet = true;
        }
    }

    @Override
    public void configure(HashMap<String, String> hashMap) {
        // overrides Provider.configure
        PackageLogger.LOGGER.info("Configuring...");
        // Boolean.parseBoolean is true only for "true" in any case, so values such as "false",
        // "no" or "0" all turn the cache off, while an absent key leaves it on; nothing here turns
        // it back on.
        if (hashMap.containsKey("gds.enableContentCache") && !Boolean.parseBoolean(hashMap.get("gds.enableContentCache"))) {
            fWithContentCache = false; // turn it off!!
        }
    }

    @Override
    public void invalidateCache() {
        // Takes the write lock so no read or write operation runs while caches are cleared.
        takeWriteLock();
        try {
            PackageLogger.LOGGER.info("Invalidating GDS cache. " + GDSOriginIdProperty.getProperty());
            // nothing is cached before the first operation creates the file access
            if (fGDSFileAccess != null) {
                fGDSFileAccess.invalidateCache();
            }
            if (fEventPublisher != null) {
                try {
                    PackageLogger.LOGGER.info("Publishing BIG event " + GDSOriginIdProperty.getProperty());
                    // Builds the root URI "gds:/" and publishes one ChildModified event with it as
                    // both arguments, so listeners treat the whole tree as changed.
                    StorageURI uri = new StorageURI(new URI("gds", null, "/", null));
                    fEventPublisher.publish(EventKind.ChildModified, uri, uri, EventEntryType.Folder, GDSOriginIdProperty.getProperty());
                    PackageLogger.LOGGER.info("BIG event published");
                } catch (URISyntaxException ex) {
                    // unreached
                }
            }
        } finally {
            releaseWriteLock();
        }
    }

    /**
     * Synchronized so concurrent first calls log in and build the invalidation mechanism only
     * once; it runs before the read-write lock is taken, so slow login never holds that lock.
     * Order matters: the application and invalidation steps need the client that login produces.
     */
    private synchronized void initialize(StorageURI storageURI) throws PermissionDeniedException {
        loginIfNeeded(storageURI); // triggers PermissionDeniedException if not authorized

        setApplication(storageURI);

        createCacheInvalidationMechanism(storageURI);
    }

    @Override
    public boolean fileExists(StorageURI storageURI)
                    throws ProviderException {
        // overrides Provider.fileExists
        initialize(storageURI);
        takeReadLock();
        try {
            return fGDSFileAccess.fileExists(makeLocation(storageURI));
        } finally {
            releaseReadLock();
        }
    }

    @Override
    public boolean folderExists(StorageURI storageURI)
                    throws ProviderException {
        // overrides Provider.folderExists
        initialize(storageURI);
        takeReadLock();
        try {
            return fGDSFileAccess.folderExists(makeLocation(storageURI));
        } catch (ProviderException e) {
            // Unlike fileExists, a missing folder is reported as false here; any other provider
            // error still propagates.
            if (e.getErrorCode() == ProviderErrorCode.ResourceNotFound) {
                return false;
            } else {
                throw e;
            }
        } finally {
            releaseReadLock();
        }
    }

    @Override
    public void createFile(StorageURI storageURI)
                    throws ProviderException {
        // overrides Provider.createFile
        initialize(storageURI);
        // Creating a file fires no event, unlike creating a folder.
        takeWriteLock();
        try {
            fGDSFileAccess.createFile(makeLocation(storageURI));
        } finally {
            releaseWriteLock();
        }
    }

    @Override
    public void createFolder(StorageURI storageURI)
                    throws ProviderException {
        // overrides Provider.createFolder
        initialize(storageURI);
        takeWriteLock();
        try {
            fGDSFileAccess.createFolder(makeLocation(storageURI));
            // events are fired when the lock is not held, lest senders be
            // blocked until event handlers execute by the fairness of the lock
        } finally {
            releaseWriteLock();
        }
        fireFolderCreated(storageURI); // not implicated if we throw
    }

    @Override
    public void removeFile(StorageURI storageURI)
                    throws ProviderException {
        // overrides Provider.removeFile
        initialize(storageURI);
        takeWriteLock();
        try {
            fGDSFileAccess.removeFile(makeLocation(storageURI));
        } finally {
            releaseWriteLock();
        }
    }

    @Override
    public void removeFolder(StorageURI storageURI)
                    throws ProviderException {
        // overrides Provider.removeFolder
        initialize(storageURI);
        takeWriteLock();
        try {
            fGDSFileAccess.removeFolder(makeLocation(storageURI));
        } finally {
            releaseWriteLock();
        }
        // Fired only when removeFolder returns normally, and after the lock is released, as in
        // createFolder.
        fireFolderRemoved(storageURI);
    }

    @Override
    public void removeFolderRecursively(StorageURI storageURI)
                    throws ProviderException {
        initialize(storageURI);
        takeWriteLock();
        try {
            // Callback events fire from inside the file access call, so unlike the final event for
            // the top folder they run while the write lock is held.
            fGDSFileAccess.removeFolderRecursively(makeLocation(storageURI), new FireFolderCallback() {
                @Override
                public void callback(StorageURI uri) {
                    fireFolderRemoved(uri);
                }
            });
        } finally {
            releaseWriteLock();
        }
        fireFolderRemoved(storageURI);
    }

    @Override
    public FileAttributes getFileAttributes(StorageURI storageURI)
                    throws ProviderException {
        // overrides Provider.getFileAttributes
        initialize(storageURI);
        takeReadLock();
        try {
            return fGDSFileAccess.getFileAttributes(makeLocation(storageURI));
        } finally {
            releaseReadLock();
        }
    }

    @Override
    public FolderAttributes getFolderAttributes(StorageURI storageURI)
                    throws ProviderException {
        // overrides Provider.getFolderAttributes
        initialize(storageURI);
        takeReadLock();
        try {
            return fGDSFileAccess.getFolderAttributes(makeLocation(storageURI));
        } finally {
            releaseReadLock();
        }    
    }

    @Override
    public ProviderChannel getReadOnlyChannel(StorageURI storageURI)
                    throws ProviderException {
        initialize(storageURI);
        takeReadLock();
        try {
            return fGDSFileAccess.getReadOnlyChannel(makeLocation(storageURI));
        } finally {
            releaseReadLock();
        }
    }

    @Override
    public ProviderChannel getChannel(StorageURI storageURI, boolean create, boolean truncate, boolean append)
            throws ProviderException {
        PackageLogger.LOGGER.finest("getChannel(" + storageURI + ", " + create + ", " + truncate + ", " + append + ")");
        initialize(storageURI);
        // Takes the write lock even when the channel is only read.
        takeWriteLock();
        try {
            return fGDSFileAccess.getChannel(makeLocation(storageURI), create, truncate, append);
        } finally {
            releaseWriteLock();
        }
    }

    @Override
    public void moveFile(StorageURI source, StorageURI destination, boolean replaceExisting)
            throws ProviderException {
        // Only the source URI drives initialization, so the destination's authority plays no part
        // in login or application setup.
        initialize(source);
        takeWriteLock();
        try {
            fGDSFileAccess.moveFile(makeLocation(source), makeLocation(destination), replaceExisting);
        } finally {
            releaseWriteLock();
        }
    }

    @Override
    public void moveFolder(StorageURI source, StorageURI destination, boolean replaceExisting)
            throws ProviderException {
        initialize(source);
        takeWriteLock();
        try {
            fGDSFileAccess.moveFolder(makeLocation(source), makeLocation(destination), replaceExisting);
        } finally {
            releaseWriteLock();
        }
        fireFolderRemoved(source); // not implicated if we throw
        // Together with the removal event above, a move appears to listeners as a delete at the
        // source and a create at the destination.
        fireFolderCreated(destination);
    }

    @Override
    public FolderListEntry[] listFolder(StorageURI storageURI)
                    throws ProviderException {
        initialize(storageURI);
        takeReadLock();
        try {
            return fGDSFileAccess.listFolder(makeLocation(storageURI));
        } finally {
            releaseReadLock();
        }
    }

    @Override
    public void setLastModified(StorageURI storageURI, long timeStamp)
                throws ProviderException {
        initialize(storageURI);
        takeWriteLock();
        try {
            fGDSFileAccess.setLastModified(makeLocation(storageURI), timeStamp);
        } finally {
            releaseWriteLock();
        }
    }

    @Override
    public void publishEventsFor(StorageURI storageURI, EventPublisher eventPublisher)
                    throws ProviderException {
        // overrides Provider.publishEventsFor
        synchronized (this) {
            fEventPublisher = eventPublisher;
            if (!fPublishingSet) {
                initialize(storageURI); // initialize may take locks
                if (fChangeSubscriber != null) {
                    fChangeSubscriber.setEventPublisher(eventPublisher);
                }
                if (fBgCacheInvalidator != null) {
                    fBgCacheInvalidator.setEventPublisher(eventPublisher);
                }
                fPublishingSet = true;
            }
        }
    }

    /**
     * Intentionally empty; event delivery continues until dispose.
     */
    @Override
    public void stopPublishingEventsFor(StorageURI storageURI)
                    throws ProviderException {
        // overrides Provider.stopPublishingEventsFor
        // pass
    }

    @Override
    public boolean hasFeature(ExtendedFeature extendedFeature) {
        // Reports exactly three features as supported: recursive folder removal, recursive change
        // events, and moves and deletes of open files; every other feature is false.
        if (extendedFeature == ExtendedFeature.RecursiveFolderRemoval) {
            return true;
        }
        if (extendedFeature == ExtendedFeature.RecursiveChangeEvents) {
            return true;
        }
        if (extendedFeature == ExtendedFeature.AllowsMovesAndDeletesWhenOpen) {
            return true;
        }
        return false;
    }

    @Override
    public ExtendedAttributes getExtendedAttributes(StorageURI storageURI)
                    throws ProviderException {
        initialize(storageURI);
        takeReadLock();
        try {
            Location location = makeLocation(storageURI);
            // A location that is not an existing file is treated as a folder, so a missing path
            // surfaces whatever error getFolderAttributes raises. The casts assume the file access
            // returns FileMetadata and FolderMetadata instances.
            if (fGDSFileAccess.fileExists(location)) {
                FileMetadata attributes = (FileMetadata) fGDSFileAccess.getFileAttributes(location);
                ExtendedAttributes extendedAttributes = new ExtendedAttributes();
                String watermark = (String) attributes.getExtra(MetadataExtraKey.WATERMARK);
                if (watermark != null) {
                    extendedAttributes.addAttribute("WATERMARK", watermark);
                }
                return extendedAttributes;
            } else {
                //Get attrs for folder
                FolderMetadata folderAttributes = (FolderMetadata) fGDSFileAccess.getFolderAttributes(location);
                ExtendedAttributes extendedAttributes = new ExtendedAttributes();
                //Extra metadata to indicate if sharing or shared flags are enabled
                Boolean sharedInRootFolder = (Boolean) folderAttributes.getExtra("gds.sharing.shared");
                if (sharedInRootFolder != null) {
                    extendedAttributes.addAttribute("gds.sharing.shared", sharedInRootFolder.toString());
                } else {
                    // The shared flag is always present in folder results, defaulting to "false"
                    // when the metadata lacks it.
                    extendedAttributes.addAttribute("gds.sharing.shared", "false");
                }
                String accessType = (String) folderAttributes.getExtra("gds.sharing.accessType");
                if (accessType != null) {
                    extendedAttributes.addAttribute("gds.sharing.accessType", accessType);
                }
                String watermark = (String) folderAttributes.getExtra(MetadataExtraKey.WATERMARK);
                if (watermark != null) {
                    extendedAttributes.addAttribute("WATERMARK", watermark);
                }
                return extendedAttributes;
            }
        } finally {
            releaseReadLock();
        }
    }

    @Override
    public ProviderStorageInfo getProviderStorageInfo(StorageURI storageURI)
                    throws ProviderException {
        initialize(storageURI);
        takeReadLock();
        try {
            // Queries the client directly rather than going through the file access, and converts
            // any RuntimeException into a ProviderException for this URI.
            StorageUsageGetResponse response = fGDSClient.getConfigurationManagement()
                    .getStorageUsage(new StorageUsageGetRequest());
            Long totalQuota = response.getUsageQuota();
            Long usedSpace = response.getStorageUsage();
            ProviderStorageInfo storageInfo = new ProviderStorageInfo();
            storageInfo.setStorageCapacity(totalQuota);
            storageInfo.setSpaceOccupied(usedSpace);

            return storageInfo;
        } catch (RuntimeException e) {
            throw new GDSExceptionHandler(storageURI).createProviderException(e);
        } finally {
            releaseReadLock();
        }
    }

    @Override
    public void dispose() {
        // Under the write lock, shuts down the superclass, subscriber and invalidator, then logs
        // out; fields are not cleared.
        takeWriteLock();
        try {
            super.dispose();
            if (fChangeSubscriber != null) {
                fChangeSubscriber.dispose();
            }
            if (fBgCacheInvalidator != null) {
                fBgCacheInvalidator.dispose();
            }
            if (fGDSClient != null) {
                logout(fGDSClient);
            }
        } finally {
            releaseWriteLock();
        }
        // Log every other non-daemon thread that is still alive
        Set<Thread> liveThreads = Thread.getAllStackTraces().keySet();
        for (Thread thread : liveThreads) {
            if (thread != Thread.currentThread()) {
                if (!thread.isDaemon()) {
                    PackageLogger.LOGGER.warning("Non-daemon thread " + thread + " is still alive.");
                }
            }
        }
    }

    /**
     * Synchronized with initialize, so a reset cannot interleave with login; with fLoggedIn false
     * the next operation creates a new client, while the existing invalidation mechanism is kept.
     */
    private synchronized void resetState() {
        if (fGDSFileAccess != null) {
            // Called while doReset holds the write lock; this works because the lock is reentrant.
            invalidateCache();
            fGDSFileAccess.reset();
        }
        fApplicationSet = false;
        fLoggedIn = false;
    }

    /**
     * Under the write lock, waits up to timeoutMillis for writable channels to close, flushes
     * pending deletions, logs out, and then clears state.
     */
    private void doReset(long timeoutMillis) {
        takeWriteLock();
        try {
            PackageLogger.LOGGER.finest("Resetting GDS Provider");
            if (fGDSFileAccess != null) {
                fGDSFileAccess.awaitAllWritableClosed(timeoutMillis);
                fGDSFileAccess.flushAllPendingDeletions();
            }
            if (fGDSClient != null) {
                logout(fGDSClient);
            }
            resetState();
        } finally {
            releaseWriteLock();
        }
    }

    @Override
    public void reset() {
        // Passes -1 through unchanged to awaitAllWritableClosed.
        doReset(-1);
    }

    @Override
    public void resetWithTimeout(long timeoutMillis) {
        doReset(timeoutMillis);
    }

    public void setSessionID(String sessionID) {
        // Forwards to the factory, which the injected test constructor leaves null.
        fGDSClientFactory.setSessionID(sessionID);
    }

    private static Location makeLocation(StorageURI storageURI) {
        // Every operation addresses its target as a DirectLocation wrapping the URI.
        return new DirectLocation(storageURI);
    }

    private static ExecutorService newExecutorService() {
        // The daemon thread factory keeps the superclass executor thread from blocking JVM exit.
        return Executors.newSingleThreadExecutor(new DaemonThreadFactory("GDSProvider"));
    }

    private static void logout(GDSClient gdsClient) {
        try {
            PackageLogger.LOGGER.finest("Logging out of GDS session");
            // Any exception is logged rather than thrown, so dispose and reset still finish their
            // remaining steps.
            gdsClient.logout(new LogoutRequest());
        } catch (Exception e) {
            PackageLogger.LOGGER.warning("Logging out of GDS session failed. " + e);
        }
    }

}

/*
 * Answers file and folder queries and changes against GDS by combining a folder-metadata cache
 * that loads listings from the server on a miss, a store of open files with an optional content
 * cache, and a Deleter. Each public operation logs, may run a one-time whole-folder cache fill,
 * and reads metadata through a decorator chain over a LocalFolderAccessor, which in turn wraps the
 * FolderCache. Change requests go to GDSRequester first, and the local model is updated only after
 * the request returns. Deletions pass through the Deleter, whose listener removes the deleted
 * entries from the local model. Feature switches are read once from system properties when the
 * class loads, and they fix which decorators, deleter and cache strategy every instance uses.
 */
package com.mathworks.storage.gds;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.mathworks.storage.gds.requests.WrappedFileCreateRequest;
import com.mathworks.storage.gds.requests.WrappedFolderCreateRequest;
import com.mathworks.storage.gds.requests.WrappedFolderListRequest;
import com.mathworks.storage.gds.requests.WrappedGDSRequest0;
import com.mathworks.storage.gds.requests.WrappedGDSRequest1;
import com.mathworks.storage.gds.requests.WrappedGDSRequest2;
import com.mathworks.storage.gds.requests.WrappedMoveRequest;
import com.mathworks.storage.gds.requests.WrappedMultiFolderListRequest;
import com.mathworks.storage.gds.requests.WrappedRecursiveFolderDeleteRequest;
import com.mathworks.storage.gds.requests.WrappedSetMetadataRequest;
import com.mathworks.storage.provider.FileAttributes;
import com.mathworks.storage.provider.FileMetadata;
import com.mathworks.storage.provider.Folder;
import com.mathworks.storage.provider.FolderAttributes;
import com.mathworks.storage.provider.FolderListEntry;
import com.mathworks.storage.provider.FolderMetadata;
import com.mathworks.storage.provider.ProviderChannel;
import com.mathworks.storage.provider.ProviderErrorCode;
import com.mathworks.storage.provider.ProviderException;
import com.mathworks.storage.provider.ProviderIOException;
import com.mathworks.storage.provider.ResourceInUseException;
import com.mathworks.storage.provider.ResourceNotFoundException;
import com.mathworks.storage.provider.StorageURI;
import com.mathworks.webservices.gds.model.AccessType;
import com.mathworks.webservices.gds.model.fileaccess.FileSummary;
import com.mathworks.webservices.gds.model.fileaccess.FolderListResponse;
import com.mathworks.webservices.gds.model.fileaccess.FolderSummary;
import com.mathworks.webservices.gds.model.fileaccess.MultiFolderListResponse;
import com.mathworks.webservices.gds.model.fileaccess.ResourceAndFolderList;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Main interface to local & remote file/folder state. Wraps together all relevant sub-components to
 * transparently handle both in-buffer and remote content.
 * 
 * Unless noted otherwise, the locations presented to methods on this class will be fully qualified
 * GDS path.
 */
public class GDSFileAccess {
    // Feature switches, read from system properties.
    private static final boolean CACHE_METADATA = Boolean.parseBoolean(
            System.getProperty("com.mathworks.storage.gds.CacheMetaData", "true"));
    /**
     * When true, the first public call issues one multi-folder list request and fills the folder
     * cache from its response; defaults to false.
     */
    private static final boolean WITH_WHOLE_FOLDER_CACHE_POPULATION = Boolean.parseBoolean(
            System.getProperty("com.mathworks.storage.gds.WholeFolderCachePopulation", "false"));
    /**
     * When true, deletions go to an AggregatingDeleter, reads are wrapped with a pending-deletion
     * view, and operations that write to a location first wait for any pending deletion of it;
     * defaults to false.
     */
    private static final boolean AGGREGATED_DELETIONS = Boolean.parseBoolean(
            System.getProperty("com.mathworks.storage.gds.AggregatedDeletions", "false"));
    private static final boolean FILTER_EMPTY_PUBLISHED_FOLDER = Boolean.parseBoolean(
            System.getProperty("com.mathworks.storage.gds.FilterEmptyPublishedFolder", "false"));

    static {
        // These log lines only report the chosen switches at finest level and change no behaviour.
        if (CACHE_METADATA) {
            PackageLogger.LOGGER.finest("File and Folder metadata will be cached.");
        } else {
            PackageLogger.LOGGER.finest("File and Folder metadata will not be cached.");
        }

        if (WITH_WHOLE_FOLDER_CACHE_POPULATION) {
            PackageLogger.LOGGER.finest("Using 'whole-folder-cache-population'.");
        } else {
            PackageLogger.LOGGER.finest("Using default strategy for folder caching.");
        }

        if (AGGREGATED_DELETIONS) {
            PackageLogger.LOGGER.finest("File and folder deletions will be aggregated and requested asynchronously.");
        } else {
            PackageLogger.LOGGER.finest("BasicDeleter (synchronous) will be used");
        }

    }

    /**
     * Guards the one-time whole-folder population; it is set true whether population succeeds or
     * fails and is cleared only by reset().
     */
    private boolean fCachePopulated = false;
    /**
     * Every server call made by this class, including cache-miss listings done by the cache
     * loader, goes through this requester.
     */
    private final GDSRequester fGDSRequester;

    /**
     * Read path for folder metadata: the outermost decorator of the chain built by
     * makeFolderMetadataAccess over fMutableFolderModel.
     */
    private final FolderMetadataAccess fFolderMetadataAccess;
    
    /**
     * Tracks files currently open; getFileMetadata asks it before the folder cache, so metadata of
     * open files comes from here.
     */
    private final OpenFileStore fOpenFileStore;
    private final OpenFileContentCache fContentCache;

    // The in-memory cache of folder metadata. This is the broker's local state.
    private FolderCache fFolderCache;
    // The object we use to make changes to our local cached state.
    private MutableFolderModel fMutableFolderModel;

    /**
     * Created in every constructor but only consulted when AGGREGATED_DELETIONS is true, both by
     * the decorator chain and by waitIfLocationHasPendingDeletion.
     */
    private final PendingDeletionStore fPendingDeletionStore;
    /**
     * Assigned in every constructor through makeDeleter; the constructors that delegate assign it
     * again after the delegated call.
     */
    private Deleter fDeleter;
    /**
     * Registered on fDeleter so that each completed deletion is mirrored in the local folder
     * model.
     */
    private LocalRemoveFolderOnDeleteListener fDeletionListener;

    /**
     * Each call builds a new incremental-update factory bound to the given requester.
     */
    private static GDSOpenFileFactory makeOpenFileFactory(GDSRequester requester) {
        return new GDSIncrementalUpdateOpenFileFactory(requester);
    }

    /**
     * The close listener reacts only to files closed after a write. It looks up the parent only in
     * the cache (no server call) and, if the parent still lists the file, re-records that file's
     * metadata in the local model.
     */
    private OpenFileStore makeOpenFileStore(GDSOpenFileFactory factory,
                                            OpenFileContentCache contentCache) {
        return new OpenFileStore(factory, contentCache, new OpenFileStore.CloseListener() {
            @Override
            public void fileClosed(Location location, boolean writeDone) {
                PackageLogger.LOGGER.finest("fileClosed(" + location.toString() + ")");
                if (writeDone) {
                    PackageLogger.LOGGER.finest("File is dirty. Attempting to retrieve parent from cache.");
                    Folder folder = getFolderFromCache(
                        location.getParentLocation());
                    if (folder != null && folder.hasFile(location.getName())) {
                        doLocalFileModified(folder, location);
                    }
                }
            }
        });
    }

    /**
     * The loader makes any cache get on an uncached location issue a folder list request via
     * getFolderFromServer.
     */
    private CacheLoader<Location, Folder> makeCacheLoader() {
        return new CacheLoader<Location, Folder>() {
            @Override
            public Folder load(Location location) throws Exception {
                return getFolderFromServer(location);
            }
        };
    }

    /**
     * The choice follows AGGREGATED_DELETIONS; both deleters send their requests through
     * fGDSRequester.
     */
    private Deleter makeDeleter() {
        if (AGGREGATED_DELETIONS) {
            return new AggregatingDeleter(fGDSRequester, fPendingDeletionStore);
        } else {
            return new BasicDeleter(fGDSRequester);
        }
    }

    /**
     * Returns the delegate unchanged unless FILTER_EMPTY_PUBLISHED_FOLDER is set. If the Published
     * URI fails to parse, the exception is ignored and the wrapper is still applied with an empty
     * filter list.
     */
    private FolderMetadataAccess makeFilteredFolderMetadataAccess(FolderMetadataAccess delegate) {

        if (!FILTER_EMPTY_PUBLISHED_FOLDER) {
            return delegate;
        }

        ArrayList<FilteredFolderElement> folderFilters = new ArrayList<FilteredFolderElement>();
        try {
            DirectLocation publishedFolder = new DirectLocation(new StorageURI("gds:///Published"));
            folderFilters.add(new FilterWhenInitiallyEmptyFolderFilter(publishedFolder));
        } catch (URISyntaxException ex) {
        }

        return new FilteredFolderMetadataAccess(delegate, folderFilters);
    }

    /**
     * Builds the decorator chain with the filter innermost over the mutable model, then the
     * open-file layer, then the pending-deletion layer outermost when deletions are aggregated.
     * fOpenFileStore and fPendingDeletionStore must already be assigned before this runs.
     */
    private FolderMetadataAccess makeFolderMetadataAccess(FolderMetadataAccess folderMetadataAccess) {
        if (AGGREGATED_DELETIONS) {
            return makePendingDeletionFolderMetadataAccess(
                    makeOpenFileFolderMetadataAccess(
                            makeFilteredFolderMetadataAccess(folderMetadataAccess)));
        } else {
            return makeOpenFileFolderMetadataAccess(
                    makeFilteredFolderMetadataAccess(folderMetadataAccess));
        }
    }
    
    private FolderMetadataAccess makePendingDeletionFolderMetadataAccess(FolderMetadataAccess delegate) {
        return new PendingDeletionFolderMetadataAccess(delegate, fPendingDeletionStore);
    }

    private FolderMetadataAccess makeOpenFileFolderMetadataAccess(FolderMetadataAccess delegate) {
        return new OpenFileFolderMetadataAccess(delegate, fOpenFileStore);
    }

    /**
     * Uses the caller's CacheBuilder settings, but always with the loader that fetches from the
     * server.
     */
    private FolderCache makeFolderCache(CacheBuilder<Object, Object> cacheBuilder) {
        return new FolderCache(cacheBuilder.build(makeCacheLoader()));
    }

    /**
     * Returns an existing cache if one is set. When called from a constructor, fFolderCache is
     * still null, so a default cache or a null cache is built according to CACHE_METADATA, both
     * with the server loader.
     */
    private FolderCache makeFolderCache() {

        if (fFolderCache != null) {
            return fFolderCache;
        }

        FolderCache newCache = null;
        if (CACHE_METADATA) {
            newCache = FolderCache.defaultCache(makeCacheLoader());
        } else {
            newCache = FolderCache.nullCache(makeCacheLoader());
        }

        return newCache;
    }

    /**
     * Delegates to the constructor taking an open-file factory, passing a fresh factory, then
     * assigns fDeleter anew and registers a new deletion listener on it.
     */
    public GDSFileAccess(GDSRequester requester, boolean contentCache) {
        this(requester, makeOpenFileFactory(requester), contentCache);
        this.fDeleter = makeDeleter();

        this.fDeletionListener = new LocalRemoveFolderOnDeleteListener();
        fDeleter.addDeletionListener(this.fDeletionListener);
    }

    /**
     * Uses the caller-supplied FolderCache as is. The local accessor must wrap it before the
     * metadata chain is built, because that chain is layered on fMutableFolderModel.
     */
    public GDSFileAccess(GDSRequester requester, FolderCache cache, boolean contentCache) {
        this.fGDSRequester = requester;

        this.fFolderCache = cache;
        this.fMutableFolderModel = new LocalFolderAccessor(fFolderCache);

        this.fContentCache = buildContentCache(contentCache);
        this.fOpenFileStore = makeOpenFileStore(makeOpenFileFactory(requester), fContentCache);

        // Must be created before makeFolderMetadataAccess and makeDeleter, because both read this
        // field when aggregation is on.
        this.fPendingDeletionStore = new PendingDeletionStore();

        this.fFolderMetadataAccess = makeFolderMetadataAccess(fMutableFolderModel);

        this.fDeleter = makeDeleter();

        this.fDeletionListener = new LocalRemoveFolderOnDeleteListener();
        fDeleter.addDeletionListener(this.fDeletionListener);
    }

    /**
     * Delegates to the CacheBuilder-and-factory constructor with a fresh factory, then assigns
     * fDeleter again and registers another listener.
     */
    public GDSFileAccess(GDSRequester requester, CacheBuilder<Object, Object> cacheBuilder,
                         boolean contentCache) {
        this(requester, cacheBuilder, makeOpenFileFactory(requester), contentCache);
        this.fDeleter = makeDeleter();

        this.fDeletionListener = new LocalRemoveFolderOnDeleteListener();
        fDeleter.addDeletionListener(this.fDeletionListener);
    }

    /**
     * Same construction order as the other constructors, but the folder cache comes from
     * makeFolderCache() according to CACHE_METADATA.
     */
    public GDSFileAccess(GDSRequester requester, GDSOpenFileFactory openFileFactory,
                         boolean contentCache) {

        this.fGDSRequester = requester;

        this.fContentCache = buildContentCache(contentCache);
        this.fOpenFileStore = makeOpenFileStore(openFileFactory, fContentCache);

        this.fPendingDeletionStore = new PendingDeletionStore();

        // fFolderCache is still null here, so makeFolderCache() always builds a new cache.
        this.fFolderCache = makeFolderCache();

        this.fMutableFolderModel = new LocalFolderAccessor(fFolderCache);

        this.fFolderMetadataAccess = makeFolderMetadataAccess(fMutableFolderModel);

        this.fDeleter = makeDeleter();

        this.fDeletionListener = new LocalRemoveFolderOnDeleteListener();
        fDeleter.addDeletionListener(this.fDeletionListener);
    }

    /**
     * The folder cache is built from the caller's CacheBuilder; the remaining steps follow the
     * same order as the other constructors.
     */
    public GDSFileAccess(GDSRequester requester, CacheBuilder<Object, Object> cacheBuilder,
                         GDSOpenFileFactory openFileFactory, boolean contentCache) {

        this.fGDSRequester = requester;

        this.fContentCache = buildContentCache(contentCache);
        this.fOpenFileStore = makeOpenFileStore(openFileFactory, fContentCache);

        this.fPendingDeletionStore = new PendingDeletionStore();

        this.fFolderCache = makeFolderCache(cacheBuilder);

        this.fMutableFolderModel = new LocalFolderAccessor(fFolderCache);

        this.fFolderMetadataAccess = makeFolderMetadataAccess(fMutableFolderModel);

        this.fDeleter = makeDeleter();

        this.fDeletionListener = new LocalRemoveFolderOnDeleteListener();
        fDeleter.addDeletionListener(this.fDeletionListener);
    }

    /**
     * true keeps open-file content on the file system; false passes content straight through.
     */
    private OpenFileContentCache buildContentCache(boolean contentCache) {

        if (contentCache) {
            return new FileSystemOpenFileContentCache();
        } else {
            return new PassThroughOpenFileContentCache();
        }

    }

    /**
     * A ProviderException raised while waiting is logged and not rethrown, so the caller always
     * returns normally from this method.
     */
    public void awaitAllWritableClosed(long timeoutMillis) {
        try {
            fOpenFileStore.awaitAllWritableClosed(timeoutMillis);
        } catch (ProviderException e) {
            PackageLogger.LOGGER.warning("Caught ProviderException with location "
                                             + e.getLocationString()
                                             + "while waiting for all open files to close. "
                                             + GDSOriginIdProperty.getProperty());
        }
    }

    /**
     * Exposes the folder cache within the package through its invalidation interface.
     */
    InvalidatableFolderCache getFolderCache() {
        return fFolderCache;
    }

    /**
     * Clears both the folder cache and the content cache. fCachePopulated is left unchanged, so
     * whole-folder population does not run again unless reset() is called.
     */
    public void invalidateCache() {
        PackageLogger.LOGGER.info("Invalidating Caches. " + GDSOriginIdProperty.getProperty());
        fFolderCache.invalidateAll();
        fContentCache.invalidateAll();
    }

    /**
     * Get the Folder instance representing the folder for given cloud URI.
     */
    private Folder getFolder(Location location) throws ProviderException {
        // Reads through the decorator chain; a miss in the cache triggers a server listing through
        // the cache loader.
        return fFolderMetadataAccess.get(location);
    }

    private Folder getFolderFromCache(Location location) {
        // Never contacts the server; returns null when the folder is not already cached.
        return fFolderMetadataAccess.getIfPresent(location);
    }

    /**
     * Times the list request on the timing logger and converts the response into a Folder with
     * file and subfolder entries.
     */
    private Folder getFolderFromServer(Location location) throws ProviderException {
        LoggingStopwatch timingStopwatch = new LoggingStopwatch(PackageLogger.TIMING_LOGGER);
        FolderListResponse result = makeRequest(new WrappedFolderListRequest(), location);
        timingStopwatch.logElapsedTime("getFolderFromServer for " + location);
        return toFolder(result);
    }

    /**
     * Converts one entry of a multi-folder response in the same way toFolder converts a single
     * listing.
     */
    private Folder buildFolderForSubList(ResourceAndFolderList sublist) {
        Folder folder = new Folder(toFolderMetadata(sublist.getFolderSummary()));

        for (FolderSummary folderSummary : sublist.getFolders()) {
            folder.addFolder(toFolderMetadata(folderSummary));
        }

        for (FileSummary fileSummary : sublist.getFiles()) {
            folder.addFile(toFileMetadata(fileSummary));
        }

        return folder;
    }

    /**
     * synchronized, so concurrent first calls issue only one multi-folder request; later callers
     * see the flag and return. The request uses the URI of whichever location arrives first. A
     * failure is logged and still marks the cache populated, so the fill is attempted only once
     * until reset().
     */
    private synchronized void populateFolderCacheIfNeeded(Location location) {
        if (WITH_WHOLE_FOLDER_CACHE_POPULATION && !fCachePopulated) {
            try {
                PackageLogger.LOGGER.info("Doing initial multi-folder caching. "
                                              + GDSOriginIdProperty.getProperty());

                LoggingStopwatch timingStopwatch = new LoggingStopwatch(PackageLogger.TIMING_LOGGER);

                MultiFolderListResponse result = makeRequest(new WrappedMultiFolderListRequest(),
                                                             location.getStorageURI());
                
                timingStopwatch.logElapsedTime("Completed MultiFolderListRequest");
                timingStopwatch.reset();

                for (ResourceAndFolderList resourceAndFolderList : result.getFolders()) {

                    try {
                        // Each sublist is cached under its parent resource in the gds scheme; a
                        // sublist whose location cannot be parsed is skipped and the loop
                        // continues.
                        Location parentFolderLocation = new DirectLocation("gds",
                                                                   resourceAndFolderList.getParentResource());

                        Folder folder = buildFolderForSubList(resourceAndFolderList);
                        fFolderCache.put(parentFolderLocation, folder);

                    } catch (URISyntaxException e) {
                        PackageLogger.LOGGER.warning("Couldn't construct parent folder location. "
                                                         + GDSOriginIdProperty.getProperty());
                    }

                }

                timingStopwatch.logElapsedTime("Populating GDS folder cache");

                fCachePopulated = true;
            } catch (ProviderException pe) {
                PackageLogger.LOGGER.warning("Unable to populate cache using multi folder listing API. "
                                                 + GDSOriginIdProperty.getProperty());
                fCachePopulated = true;
            }
        }
    }

    /**
     * Open files take precedence, then the parent folder's listing is used. Returns null when the
     * parent lists no such file. Callers check hasParent first, because the parent location is
     * required here.
     */
    protected FileMetadata getFileMetadata(Location location) throws ProviderException {
        FileMetadata fileMetadata = fOpenFileStore.getFileMetadata(location);
        if (fileMetadata == null) {
            Folder folder = getFolder(location.getParentLocation());
            fileMetadata = folder.getFile(location.getStorageURI().getName());
        }
        return fileMetadata;
    }

    /**
     * The watermark is stored as an extra alongside name, size, client modification date and
     * writability.
     */
    private static FileMetadata toFileMetadata(FileSummary summary) {
        FileMetadata fileMetadata = new FileMetadata(summary.getName(),
                                                     summary.getSize(),
                                                     summary.getClientLastModifiedDate(),
                                                     summary.isWritable());
        fileMetadata.putExtra(MetadataExtraKey.WATERMARK, summary.getWatermark());
        return fileMetadata;
    }

    /**
     * Besides the watermark, records whether the folder is shared and, only when the server
     * supplies one, its access type as a string, under the gds.sharing keys.
     */
    private static FolderMetadata toFolderMetadata(FolderSummary summary) {
        FolderMetadata folderMetadata = new FolderMetadata(summary.getName(),
                                                           summary.getClientLastModifiedDate(),
                                                           summary.isWritable());
        folderMetadata.putExtra(MetadataExtraKey.WATERMARK, summary.getWatermark());

        folderMetadata.putExtra("gds.sharing.shared", summary.isSharedFolder());

        AccessType accessType = summary.getAccessType();
        if (accessType != null) {
            folderMetadata.putExtra("gds.sharing.accessType", accessType.toString());
        }

        return folderMetadata;
    }

    /**
     * The response's own summary becomes the folder's metadata; listed subfolders and files become
     * its entries.
     */
    private static Folder toFolder(FolderListResponse result) {
        Folder folder = new Folder(toFolderMetadata(result.getFolderSummary()));

        for (FolderSummary folderSummary : result.getFolders()) {
            folder.addFolder(toFolderMetadata(folderSummary));
        }

        for (FileSummary fileSummary : result.getFiles()) {
            folder.addFile(toFileMetadata(fileSummary));
        }

        return folder;
    }

    /**
     * Three overloads forward to the requester for requests that take a bare URI, one location, or
     * a source and target.
     */
    private <Response> Response makeRequest(WrappedGDSRequest0<Response> request, StorageURI location)
            throws ProviderException {
        return fGDSRequester.makeRequest(request, location);
    }

    private <Response> Response makeRequest(WrappedGDSRequest1<Response> request, Location location)
            throws ProviderException {
        return fGDSRequester.makeRequest(request, location);
    }

    private <Response> Response makeRequest(WrappedGDSRequest2<Response> request, Location from,
                                            Location to) throws ProviderException {
        return fGDSRequester.makeRequest(request, from, to);
    }

    // ////////////////////////////////////////////////////////////////////////////
    // Driver-wide methods can assume that the request URI is fully qualified and
    // does not require additional transformation before we call into this level.
    // ////////////////////////////////////////////////////////////////////////////

    /**
     * Check if a file of given path exists on GDS.
     */
    public boolean fileExists(Location location) throws ProviderException {
        // A location without a parent is reported as not being a file, so the root always gives
        // false.
        PackageLogger.LOGGER.info(location.toString() + " " + GDSOriginIdProperty.getProperty());

        populateFolderCacheIfNeeded(location);

        boolean result;
        if (location.hasParent()) {
            result = getFileMetadata(location) != null;
        } else {
            result = false;
        }

        PackageLogger.LOGGER.finest("fileExists '" + location + "' " + result);

        return result;
    }

    /**
     * Determine whether a folder exists at the given URI. If we can successfully get the parent
     * folder from the cloud then we have its metadata and can trivially check whether the specified
     * folder is present in that metadata.
     */
    public boolean folderExists(Location location) throws ProviderException {
        PackageLogger.LOGGER.info(location.toString() + " " + GDSOriginIdProperty.getProperty());

        // The root path answers true immediately, before any cache population or server call.
        if (location.getStorageURI().getPath().equals("/")) {
            PackageLogger.LOGGER.finest("folderExists('" + location + "') = " + true);
            return true;
        }

        populateFolderCacheIfNeeded(location);

        boolean result;
        // The answer comes from the parent's listing; a location with no parent is treated as an
        // existing folder.
        if (location.hasParent()) {
            Folder parentFolder = getFolder(location.getParentLocation());
            result = parentFolder.hasFolder(location.getName());
        } else {
            result = true;
        }

        PackageLogger.LOGGER.finest("folderExists('" + location + "') = " + result);
        return result;
    }

    /**
     * Attributes about a file. If we are able to construct its parent folder then we can use the
     * metadata in that parent to produce the metadata for the current file.
     */
    public FileAttributes getFileAttributes(Location location) throws ProviderException {
        PackageLogger.LOGGER.info(location.toString() + " " + GDSOriginIdProperty.getProperty());

        populateFolderCacheIfNeeded(location);

        // The FileMetadata is returned directly as the attributes; a missing file or a parentless
        // location both raise ResourceNotFoundException.
        if (location.hasParent()) {
            FileMetadata fileMetadata = getFileMetadata(location);
            if (fileMetadata == null) {
                throw new ResourceNotFoundException(location.getStorageURI());
            } else {
                return fileMetadata;
            }
        }

        throw new ResourceNotFoundException(location.getStorageURI());
    }

    /**
     * Attributes about a folder, taken from the metadata of the folder itself.
     */
    public FolderAttributes getFolderAttributes(Location location) throws ProviderException {
        PackageLogger.LOGGER.info(location.toString() + " " + GDSOriginIdProperty.getProperty());

        populateFolderCacheIfNeeded(location);

        // Uses the folder's own listing, so an uncached folder is fetched from the server.
        return getFolder(location).getMetaData();
    }

    /**
     * List all the items in a given folder, sorted by name.
     */
    public FolderListEntry[] listFolder(Location location) throws ProviderException {
        PackageLogger.LOGGER.info(location.toString() + " " + GDSOriginIdProperty.getProperty());

        populateFolderCacheIfNeeded(location);

        // A TreeSet ordered by String.compareTo sorts case-sensitively (for example "B" before
        // "a"), and entries with equal names collapse to the first one added.
        Set<FolderListEntry> set = new TreeSet<FolderListEntry>(new Comparator<FolderListEntry>() {
            public int compare(FolderListEntry o1, FolderListEntry o2) {
                return o1.getName().compareTo(o2.getName());
            }
        });

        set.addAll(getFolder(location).listEntries());

        FolderListEntry[] result = new FolderListEntry[set.size()];
        set.toArray(result);
        return result;
    }

    /**
     * Get a read-only channel for the file at the given location.
     */
    public ProviderChannel getReadOnlyChannel(Location location)
            throws ProviderException {
        PackageLogger.LOGGER.info(location.toString() + " " + GDSOriginIdProperty.getProperty());

        populateFolderCacheIfNeeded(location);

        // Metadata is read before waiting on any pending deletion, and the null check comes only
        // after the wait.
        FileMetadata metaData = getFileMetadata(location);

        waitIfLocationHasPendingDeletion(location);

        if (metaData == null) {
            throw new ResourceNotFoundException(location.getStorageURI());
        }

        return GDSProviderChannel.openReadOnly(location, fOpenFileStore, metaData);
    }
    
    public ProviderChannel getChannel(Location location, boolean createIfNonExistant,
                                      boolean truncate, boolean append) throws ProviderException {

        PackageLogger.LOGGER.info(location.toString() + " with create: " + createIfNonExistant
                + " and truncate: " + truncate + " and append: " + append + ". "
                + GDSOriginIdProperty.getProperty());

        // Waits on pending deletion before populating the cache and before opening, so a reopen
        // cannot race an aggregated delete of the same path.
        waitIfLocationHasPendingDeletion(location);
        populateFolderCacheIfNeeded(location);

        Folder folder = getFolder(location.getParentLocation());

        if (folder == null) {
            throw new ResourceNotFoundException(location.getStorageURI());
        }

        try {
            ProviderChannel channel = GDSProviderChannel.openReadWrite(location, fOpenFileStore,
                                                                     folder, createIfNonExistant,
                                                                     truncate, append);
            
            // The file is re-recorded in the local model only when the parent is already cached
            // there, so this step never triggers a fetch.
            if (null != fMutableFolderModel.getIfPresent(location.getParentLocation())) {
                doLocalFileModified(folder, location);
            }
            
            return channel;
        } catch (ProviderException pe) {

            FolderMetadata folderMetadata = folder.getMetaData();
            // A permission denial inside a folder reported as writable means the cached metadata
            // is stale, so all caches are cleared before the exception is rethrown.
            if (folderMetadata.isWritable()
                    && pe.getErrorCode().equals(ProviderErrorCode.PermissionDenied)) {
                invalidateCache();
            }

            throw pe;
        }

    }

    /**
     * Create a file at the specified cloud file path.
     */
    public void createFile(Location location) throws ProviderException {
        PackageLogger.LOGGER.info(location.toString() + " " + GDSOriginIdProperty.getProperty());

        waitIfLocationHasPendingDeletion(location);
        populateFolderCacheIfNeeded(location);

        // The server request comes first; if it throws, the local model is left unchanged.
        makeRequest(new WrappedFileCreateRequest(), location);

        // Record the new file in the local cache.
        doLocalFileCreated(location);
    }

    /**
     * Create an (empty) folder at the specified cloud file path.
     */
    public void createFolder(Location location) throws ProviderException {
        PackageLogger.LOGGER.info(location.toString() + " " + GDSOriginIdProperty.getProperty());

        waitIfLocationHasPendingDeletion(location);
        populateFolderCacheIfNeeded(location);

        // Only a successful server create reaches the local update below.
        makeRequest(new WrappedFolderCreateRequest(), location);

        // Record the new folder in the local cache.
        doLocalFolderCreated(location);
    }

    /**
     * Remove a (non-recursive) file over the broker.
     */
    public void removeFile(Location location) throws ProviderException {
        PackageLogger.LOGGER.info(location.toString() + " " + GDSOriginIdProperty.getProperty());

        populateFolderCacheIfNeeded(location);

        // The open-file entry is dropped before the deletion is handed to the Deleter, which
        // removes the local entry through the listener.
        fOpenFileStore.removeFile(location);
        doDeleteFile(location);
    }

    /**
     * Remove a (non-recursive) folder over the broker.
     */
    public void removeFolder(Location location) throws ProviderException {
        PackageLogger.LOGGER.info(location.toString() + " " + GDSOriginIdProperty.getProperty());

        populateFolderCacheIfNeeded(location);

        // Same order as removeFile: open-file state first, then the Deleter.
        fOpenFileStore.removeFolder(location);
        doDeleteFolder(location);
    }

    /**
     * Remove a folder and all its contents, then update the local cache, passing the given
     * callback to the local removal.
     */
    public void removeFolderRecursively(Location location, FireFolderCallback callback)
            throws ProviderException {
        PackageLogger.LOGGER.info(location.toString() + " " + GDSOriginIdProperty.getProperty());

        populateFolderCacheIfNeeded(location);

        // Bypasses the Deleter. The server delete runs first, then open-file state is dropped and
        // the local tree is removed with the caller's callback.
        makeRequest(new WrappedRecursiveFolderDeleteRequest(), location);
        fOpenFileStore.removeFolder(location);
        doLocalRecursiveRemoveFolder(location, callback);
    }

    /**
     * Move a file on GDS.
     */
    public void moveFile(Location from, Location to, boolean overwriteTarget)
            throws ProviderException {
        PackageLogger.LOGGER.info(from.toString() + " moving to " + to.toString() + ". "
                + GDSOriginIdProperty.getProperty());

        populateFolderCacheIfNeeded(from);
        // Only the target is waited on for pending deletion; the source is not.
        waitIfLocationHasPendingDeletion(to);
        
        // The move is sent to the server before any local state changes, so a failed request
        // leaves open files and the cache as they were.
        makeRequest(new WrappedMoveRequest(overwriteTarget), from, to);

        // Ensure that locally-cached state is also moved properly if it
        // exists.
        fOpenFileStore.moveFile(from, to);
        fMutableFolderModel.moveFile(from, to);
    }

    /**
     * Move a folder on GDS.
     */
    public void moveFolder(Location from, Location to, boolean overwriteTarget)
            throws ProviderException {
        PackageLogger.LOGGER.info(from.toString() + " moving to " + to.toString() + ". "
                + GDSOriginIdProperty.getProperty());

        populateFolderCacheIfNeeded(from);
        waitIfLocationHasPendingDeletion(to);
        
        // Same sequence as moveFile, but the folder variants of the open-file and local-model
        // moves are used.
        makeRequest(new WrappedMoveRequest(overwriteTarget), from, to);

        // Ensure that locally-cached state is also moved properly if it
        // exists.
        fOpenFileStore.moveFolder(from, to);
        fMutableFolderModel.moveFolder(from, to);
    }

    /**
     * Set the last modified time for a file or folder at the specified path.
     * 
     */
    public void setLastModified(Location location, long last_modified)
            throws ProviderException {
        PackageLogger.LOGGER.info(location.toString() + " with timestamp " + last_modified + ". "
                + GDSOriginIdProperty.getProperty());

        populateFolderCacheIfNeeded(location);

        // After the server request, cached metadata is patched in place. A file's metadata is set
        // and the method returns. Otherwise the parent's entry for a subfolder is updated, and
        // execution falls through to the target's own folder metadata, which may be fetched from
        // the server.
        makeRequest(new WrappedSetMetadataRequest(last_modified), location);

        if (location.hasParent()) {
            FileMetadata fileMetaData = getFileMetadata(location);
            if (fileMetaData != null) {
                fileMetaData.setLastModified(last_modified);
                return;
            } else {

                Folder parentFolder = getFolder(location.getParentLocation());
                FolderMetadata folderMetaData = parentFolder.getFolder(location.getName());

                if (folderMetaData != null) {
                    folderMetaData.setLastModified(last_modified);
                }
            }
        }

        // Reached for folders and for parentless locations; the root updates only its own
        // metadata.
        Folder folderContainingTarget = getFolder(location);
        FolderMetadata folderMetadata = folderContainingTarget.getMetaData();

        if (folderMetadata != null) {
            folderMetadata.setLastModified(last_modified);
        } else {
            PackageLogger.LOGGER.severe("When trying to setLastModified, couldn't find cache for item "
                                            + location
                                            + ". "
                                            + GDSOriginIdProperty.getProperty());
        }

    }
    
    /**
     * Clears only the population flag, so the next public call runs the whole-folder fill again
     * when that mode is enabled.
     */
    public void reset() {
        fCachePopulated = false;
    }

    /**
     * Flush all delayed deletion requests to GDS.
     */
    public void flushAllPendingDeletions() {
        // Delegates to the Deleter.
        fDeleter.flushAllPendingDeletions();
    }

    private boolean isOpenFileWritable(Location cloudURI) {
        return fOpenFileStore.isOpenAndWritable(cloudURI);
    }

    /**
     * Raises ResourceInUseException for a location the open-file store reports as open for
     * writing.
     */
    private void throwIfOpenAndWritable(Location cloudURI) throws ResourceInUseException {
        PackageLogger.LOGGER.finest("throwIfOpenAndWritable(" + cloudURI + ")");
        if (isOpenFileWritable(cloudURI)) {
            PackageLogger.LOGGER.severe("Operation is not allowed as " + cloudURI
                    + " is open for writing. " + GDSOriginIdProperty.getProperty());
            throw new ResourceInUseException(cloudURI.getStorageURI());
        }
    }

    private void doLocalFileCreated(Location location) {
        fMutableFolderModel.addFile(location);
    }

    /**
     * Copies the folder's current entry for the file into the mutable model.
     */
    private void doLocalFileModified(Folder localFolder, Location location) {
        FileMetadata localFile = localFolder.getFile(location.getName());
        fMutableFolderModel.addFile(location, localFile);
    }

    private void doLocalFolderCreated(Location location) {
        fMutableFolderModel.addFolder(location);
    }

    private void doLocalRemoveFileOrFolder(Location location) {
        PackageLogger.LOGGER.finest("doLocalRemoveFileOrFolder(" + location.toString() + ")");
        fMutableFolderModel.removeFileOrFolder(location);
    }

    /**
     * With aggregation, the file's writability is looked up and passed to the Deleter; a file that
     * is not known raises ResourceNotFoundException. Otherwise the file is always reported as
     * writable.
     */
    private void doDeleteFile(Location location) throws ProviderException {

        if (AGGREGATED_DELETIONS) {
            FileMetadata fileMetadata = getFileMetadata(location);
            if (fileMetadata == null) {
                throw new ResourceNotFoundException(location.getStorageURI());
            }
            // Unwritable files are passed on with their flag; the Deleter decides how to handle
            // them.
            fDeleter.removeFile(location, fileMetadata.isWritable());
        } else {
            fDeleter.removeFile(location, true);
        }
    }

    private void doDeleteFolder(Location location) throws ProviderException {

        if (AGGREGATED_DELETIONS) {
            // With aggregation, writability and emptiness are computed through getFolderAttributes
            // and listFolder, each of which logs, may populate the cache, and may fetch from the
            // server.
            fDeleter.removeFolder(location, this.getFolderAttributes(location).isWritable(), this.listFolder(location).length == 0);
        } else {
            fDeleter.removeFolder(location, true, true);
        }
    }

    private void doLocalRecursiveRemoveFolder(Location location, FireFolderCallback callback) {
        fMutableFolderModel.recursiveRemoveFolder(location, callback);
    }

    public OpenFileContentCache getContentCache() {
        return fContentCache;
    }
    
    /**
     * Blocks only when aggregation is on. On interruption the thread's interrupt flag is restored
     * and a ProviderIOException carrying the location is thrown.
     */
    private void waitIfLocationHasPendingDeletion(Location location) throws ProviderIOException {
        if (AGGREGATED_DELETIONS) {
            try {
                fPendingDeletionStore.awaitDeletion(location);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new ProviderIOException(location.getStorageURI(), e);
            }
        }
    }
    
    // Removes deleted files and folders from the local cached state.
    private class LocalRemoveFolderOnDeleteListener implements OnDeletionListener {
        /**
         * Each completed deletion removes the matching file or folder entry from the local model.
         */
        @Override
        public void onDeletion(Location location) {
            doLocalRemoveFileOrFolder(location);
        }
    }

}

/*
 * Mounts a storage location under a local directory through the native layer, picking a provider
 * class by URI scheme and registering a MotwInterfaceAdapter for it in MotwInterfaceRegistry,
 * keyed by the mount point. Mount points are pushed on a stack after each successful native mount,
 * so removeAllMounts undoes them newest first. removeMount clears the stack entry and the registry
 * entry together. The remaining methods log and forward to the matching native calls.
 */
package com.mathworks.storage.motw;

import com.mathworks.storage.filesystemadapter.NativeFileSystemAdapter;
import com.mathworks.storage.gds.GDSProvider;
import com.mathworks.storage.provider.StorageURI;
import com.mathworks.storage.provider.motwsupport.ListenableAndInvalidatableProvider;

import java.io.File;
import java.net.URI;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Native file system adapter whose mount scheme selects a provider. It records mount points so
 * they can all be removed at once.
 */
public class MotwFileSystemAdapter extends NativeFileSystemAdapter {

    // Maps URI schemes to provider classes; a new provider is instantiated for each mount
    private static final Map<String, Class<? extends ListenableAndInvalidatableProvider>> sProviders;

    //Mount points added can be removed all at once using removeAllMounts
    private Deque<File> fMountPoints;

    static {
        sProviders = new HashMap<String, Class<? extends ListenableAndInvalidatableProvider>>();
        // Two schemes are known; any other scheme gives no provider.
        sProviders.put("gds", GDSProvider.class);
        sProviders.put(MotWSharedFolderProvider.SCHEME, MotWSharedFolderProvider.class);
    }

    public MotwFileSystemAdapter() {
        super();
        // Used as a stack: push and peek both work at the head.
        fMountPoints = new LinkedList<File>();
    }

    @Override
    public void addMount(URI motwLocation, File mountPoint) {
        // The default options are an empty String.
        addMount(motwLocation, mountPoint, "");
    }

    public void addMount(URI location, File mountPoint, Object options) {
        // Any non-String options are rejected with IllegalArgumentException.
        if (options instanceof String) {
            String theOptions = (String) options;
            StorageURI storageURI = new StorageURI(location);
            String scheme = storageURI.getScheme();
            if (location.isOpaque()) {
                String ssp = location.getSchemeSpecificPart();
                scheme = URI.create(ssp).getScheme();
            }

            // null when the scheme is unknown. The native mount is still added, but no
            // MotwInterface is registered.
            ListenableAndInvalidatableProvider provider = makeProviderForScheme(scheme);
            // The provider may be null here and is passed to the native layer as is.
            doNativeAddMount(storageURI, mountPoint, theOptions, provider);
            //Add the mount point to the stack after mount has been added successfully
            fMountPoints.push(mountPoint);
            if (provider != null) {
                // The adapter shares the provider instance given to the native mount, so listener
                // and cache calls made through the registry reach the same object.
                MotwInterfaceRegistry.registerMotwInterface(mountPoint, new MotwInterfaceAdapter(provider, mountPoint, storageURI));
            }
            PackageLogger.LOGGER.info("Added mount of " + location + " under " + mountPoint);
        } else {
            throw new IllegalArgumentException("Options must be a String");
        }
    }

    private static ListenableAndInvalidatableProvider makeProviderForScheme(String scheme) {
        // HashMap.get returns null for an unmapped or null scheme.
        Class<? extends ListenableAndInvalidatableProvider> clazz = sProviders.get(scheme);
        if (clazz != null) {
            try {
                // Needs a public no-arg constructor. Each mount gets its own provider instance.
                return clazz.newInstance();
            } catch (InstantiationException ex) {
                // Reflection failures become unchecked exceptions, which propagate out of addMount
                // before the native mount is attempted.
                throw new RuntimeException(ex);
            } catch (IllegalAccessException ex) {
                throw new RuntimeException(ex);
            }
        } else {
            return null;
        }
    }

    public void removeMount(File mountPoint) {
        // Native removal runs first; if it throws, the stack entry and the registry entry stay in
        // place.
        doNativeRemoveMount(mountPoint);
        // Removes only the first matching entry, so a mount point pushed twice needs two calls.
        fMountPoints.remove(mountPoint);
        MotwInterfaceRegistry.removeMotwInterface(mountPoint);
        PackageLogger.LOGGER.info("Removed mount: " + mountPoint);
    }

    @Override
    public void removeAllMounts() {
        while (!fMountPoints.isEmpty()) {
            // peek returns the newest mount, and removeMount deletes that same head entry, so each
            // pass shrinks the deque by one unless the native removal throws.
            removeMount(fMountPoints.peek());
        }
    }

    @Override
    public void start() {
        doNativeStart();
        PackageLogger.LOGGER.info("Started MotwFileSystemAdapter");
    }

    @Override
    public void stop() {
        doNativeStop();
        PackageLogger.LOGGER.info("Stopped MotwFileSystemAdapter");
    }

    public void forceContentReadOnly(File mountPoint) {
        doNativeForceContentReadOnly(mountPoint);
        PackageLogger.LOGGER.info("Forced content to be readonly for mount point " + mountPoint.toString());
    }

    public void enableAggregateDeletions(File mountPoint) {
        PackageLogger.LOGGER.fine("Enabling FSA aggregate deletions for mount point " + mountPoint.toString());
        doNativeEnableAggregateDeletions(mountPoint);
    }

    public void flushFilesystem(File mountPoint) {
        PackageLogger.LOGGER.fine("Flushing FSA filesystem for mount point " + mountPoint.toString());
        doNativeFlushFilesystem(mountPoint);
    }

    public void setOverlayMaxQueueWeight(File mountPoint, double maxQueueWeight) {
        PackageLogger.LOGGER.fine("Setting overlay max queue weight to " + maxQueueWeight + " for mount point " + mountPoint.toString());
        doNativeSetOverlayMaxQueueWeight(mountPoint, maxQueueWeight);
    }

    public void setOverlayMinQueueItemWeight(File mountPoint, double minQueueItemWeight) {
        PackageLogger.LOGGER.fine("Setting overlay min queue item weight to " + minQueueItemWeight + " for mount point " + mountPoint.toString());
        doNativeSetOverlayMinQueueItemWeight(mountPoint, minQueueItemWeight);
    }

    public void enableFSALogging(String logspec, String destination) {
        PackageLogger.LOGGER.fine("Enabling FSA logging with spec " + logspec + " and destination " + destination);
        doNativeEnableFSALogging(logspec, destination);
    }

    @Override
    public void dispose() {
        super.dispose();
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // Finalization runs dispose after the superclass finalizer.
        dispose();
    }
}

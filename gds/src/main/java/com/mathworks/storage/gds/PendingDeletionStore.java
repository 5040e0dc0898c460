package com.mathworks.storage.gds;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.mathworks.storage.gds.requests.WrappedGDSRequest1;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Maintains a data structure to track which files and folders are pending
 * logical deletion and for which their end point operation has actually been
 * deferred.
 * <p>
 * A logically deleted file is one which need not return any metadata in list
 * operations, etc. but has yet to be definitively removed. For example, if a
 * pending deletion is requested (for example) on foo/bar.txt, then a list
 * request on foo/ will, while the deletion is pending, return all metadata
 * except for the metadata associated with foo/bar.txt. And if another client
 * queries bar.txt, then it will either be expected to wait for the deletion to
 * complete or otherwise assert that the file does not exist.
 * <p>
 * Despite this returned {@link PendingDeletionStore}, all actual state is held
 * with its encapsulating objects ({@link GDSFileStore} etc.). So rather than
 * this object knowing too much about file hierarchies, etc. it is very tightly
 * coupled with them and instead encapsulates access and coordination.
 */
public class PendingDeletionStore {

    /**
     * Deferred actions for the corresponding locations (files or folders which
     * will be removed if the action is completed). It's a multi-map because
     * there may be a different action for the same location with one of them
     * being more relevant than another. For example, when folder a contains foo
     * and then foo is removed, it's folder a which is the operating location,
     * but it's foo which is the target location. It's possible that folder a
     * will envelope (and therefore remove) foo, but it's the fact that foo is
     * deleted which will actually trigger folder a's deletion.
     */
    private final Multimap<Location, DeletionRequestBundle<?>> fPendingDeletions;

    /**
     * This is the live map. Callers read it without fLock and may see entries added or removed
     * while they iterate.
     */
    public ConcurrentHashMap<Location, Long> getPendingDeletionTimestamps() {
        return fPendingDeletionTimestamps;
    }



    // We don't want to remove the pending deletion associated with a parent when removing the pending deletion of a child
    private final ConcurrentHashMap<Location, Long> fPendingDeletionTimestamps;
    
    /**
     * Holds one latch per location with waiters. A latch is created lazily in awaitDeletion and
     * removed and counted down in removePendingDeletion.
     */
    private final ConcurrentHashMap<Location, CountDownLatch> fLocationCountDownLatchHashMap;
    private final Lock fLock;

    public PendingDeletionStore() {
        this.fPendingDeletions = ArrayListMultimap.create();
        this.fPendingDeletionTimestamps = new ConcurrentHashMap<>();
        this.fLocationCountDownLatchHashMap = new ConcurrentHashMap<>();
        this.fLock = new ReentrantLock();
    }

    /**
     * Blocks until a deletion has completed.
     *
     * @param location
     * @throws InterruptedException
     */
    public void awaitDeletion(Location location) throws InterruptedException {
        CountDownLatch latch = null;
        fLock.lock();
        try {
            // The check and the latch creation share fLock with removePendingDeletion, so a
            // removal cannot slip between them and leave a latch nobody counts down. Returns at
            // once when nothing is pending.
            if (fPendingDeletionTimestamps.containsKey(location)) {
                latch = fLocationCountDownLatchHashMap.get(location);
                if (latch == null) {
                    latch = new CountDownLatch(1);
                    fLocationCountDownLatchHashMap.put(location, latch);
                }
            }
        } finally {
            fLock.unlock();
        }
        if (latch != null) {
            // Waits outside the lock so the removal that releases it can proceed.
            latch.await();
        }
    }

    /**
     * Should be called once the deletion has completed.
     *
     * @param location
     */
    private void unblockWaitingClients(Location location) {
        fLock.lock();
        try {
            CountDownLatch latch = fLocationCountDownLatchHashMap.remove(location);
            if (latch != null) {
                latch.countDown();
            }
        } finally {
            fLock.unlock();
        }
    }

    /**
     * Caller is responsible to ensure that the location {@code location} can still be deleted. So, in the case of a
     * file, that it has not already been deleted. Put another way, once this api is called for a location, the
     * caller has finished with all actions associated with the location.
     *
     * @param location Origin location. In the case of a file, this will be the file and in the case of a folder, this
     * will be the folder.
     * @param request
     */
    public <T> void addPendingDeletion(Location location, WrappedGDSRequest1<T> request) {
        fLock.lock();
        try {
            boolean deletionAlreadyPending = false;
            if (fPendingDeletions.containsKey(location)) {
                deletionAlreadyPending = true;
                // Earlier bundles are only flagged as superseded; they stay in the multimap.
                for (DeletionRequestBundle<?> toSupersede : fPendingDeletions.get(location)) {
                    /*
                     * We could even try to cancel the other request.
                     */
                    toSupersede.setSuperseded(true);
                }
            }

            /*
             * Add the timestamp for this location, its parent and its grandparent
             */
            Long deletionTimeStamp = System.currentTimeMillis();
            fPendingDeletionTimestamps.put(location, deletionTimeStamp);

            // The parent needs to be tracked in order to strip out pending deletions.
            Location hierarchyLocation = null;
            if (location.hasParent()) {
                hierarchyLocation = location.getParentLocation();

                // We must also track parent folders as files and folders which have them as parents
                // have been marked for deletion
                fPendingDeletionTimestamps.put(hierarchyLocation, deletionTimeStamp);
                if (hierarchyLocation.hasParent()) {
                    fPendingDeletionTimestamps.put(hierarchyLocation
                            .getParentLocation(), deletionTimeStamp);
                }
            }

            // Keyed by the parent so getPendingDeletionsDirectlyUnder(parent) finds it. A location
            // with no parent goes under a null key, which ArrayListMultimap permits.
            fPendingDeletions.put(hierarchyLocation, new DeletionRequestBundle<T>(
                    request, location, deletionAlreadyPending));

        } finally {
            fLock.unlock();
        }
    }

    /**
     * This method should be called when a pending deletion has been completed or
     * when no actual deletion shall be performed.
     *
     * This implementation first checks to see if the parentLocation of the provided Location has
     * the same time stamp and only removes those with the matching time stamp.
     *
     * @param location the Location which should no longer be marked as a pending deletion.
     */
    public void removePendingDeletion(Location location) {
        fLock.lock();
        try {
            // Only remove the deletion from the parent IF the timestamp matches the one we are removing
            // We have to do this as we cannot remove a timestamp of a parent if an ancestor also encapsulates it.

            Long timestamp = fPendingDeletionTimestamps.get(location);
            fPendingDeletionTimestamps.remove(location);
            // unblockWaitingClients takes fLock again, which ReentrantLock allows for the holding
            // thread.
            unblockWaitingClients(location);

            if (location.hasParent()) {
                Location parentLocation = location.getParentLocation();
                // The two-argument remove drops an ancestor's entry only while it still holds this
                // deletion's timestamp. With a null timestamp ConcurrentHashMap removes nothing.
                // An ancestor whose entry goes releases its waiters too.
                if (fPendingDeletionTimestamps.remove(parentLocation, timestamp)) {
                    unblockWaitingClients(parentLocation);
                }
                if (parentLocation.hasParent()
                        && fPendingDeletionTimestamps.remove(parentLocation.getParentLocation(), timestamp)) {
                    unblockWaitingClients(parentLocation.getParentLocation());
                }
            }
        } finally {
            fLock.unlock();
        }

    }

    /**
     * Retrieves the list of any deletions to occur immediately under the
     * provided location.
     *
     * @param location
     * @return
     */
    public List<Location> getPendingDeletionsDirectlyUnder(Location location) {
        // Returns a new list, empty when nothing is pending directly under the location.
        fLock.lock();
        List<Location> paths = new ArrayList<>();
        try {
            for (DeletionRequestBundle<?> deletionsAtThisLocation : fPendingDeletions.get(location)) {
                paths.add(deletionsAtThisLocation.getLocation());
            }
        } finally {
            fLock.unlock();
        }
        return paths;
    }


    /**
     * Marks all pending deletions as ready to process and returns them.
     * @return the pending deletions, all marked as ready for processing.
     */
    public List<DeletionRequestBundle<?>> readyToProcess() {
        // Marks every bundle, superseded ones included. Bundles added after this call stay
        // unmarked and survive removeAllProcessedDeletions.
        fLock.lock();

        try {
            List<DeletionRequestBundle<?>> readyToDelete = new ArrayList<>();
            Collection<DeletionRequestBundle<?>> deletionsTrackedByThisLocation = fPendingDeletions.values();
            for (DeletionRequestBundle<?> candidate : deletionsTrackedByThisLocation) {
                candidate.setReadyToProcess(true);
                readyToDelete.add(candidate);
            }

            return readyToDelete;
        } finally {
            fLock.unlock();
        }
    }

    /**
     * Intended to be called following {@link #readyToProcess()}. Removes every deletion marked as
     * ready to process.
     */
    public void removeAllProcessedDeletions() {
        fLock.lock();
        try {
            Iterator<Location> locations = fPendingDeletions.keySet().iterator();
            // Candidates are gathered first because removing from fPendingDeletions while
            // iterating its key set would break the iterator.
            Multimap<Location, DeletionRequestBundle<?>> removalCandidates = ArrayListMultimap.create();
            while (locations.hasNext()) {
                Location potentiallyProcessed = locations.next();
                Collection<DeletionRequestBundle<?>> pendingDeletions = fPendingDeletions
                        .get(potentiallyProcessed);
                for (DeletionRequestBundle<?> request : pendingDeletions) {
                    if (request.isReadyToProcess()) {
                        removalCandidates.put(potentiallyProcessed, request);
                    }
                }
            }

            //TODO-dev Delegate responsibility of these operations so the data structure doesn't need to know so much about how to manipulate files in disc.
            for (Location location : removalCandidates.keySet()) {
                Collection<DeletionRequestBundle<?>> actualPendingDeletions = removalCandidates.get(location);
                for (DeletionRequestBundle<?> entry : actualPendingDeletions) {
                    fPendingDeletions.remove(location, entry);
                    // Also clears the target's timestamps and releases its awaitDeletion waiters,
                    // unless the target was deleted again and that deletion is still pending.
                    if (!getPendingDeletionsDirectlyUnder(location).contains(entry.getLocation())) {
                        removePendingDeletion(entry.getLocation());
                    }
                }
            }

        } finally {
            fLock.unlock();
        }
    }

}

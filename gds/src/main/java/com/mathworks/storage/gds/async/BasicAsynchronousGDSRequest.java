package com.mathworks.storage.gds.async;

import com.mathworks.storage.gds.GDSRequester;
import com.mathworks.storage.provider.ProviderException;

import java.util.List;
import java.util.Vector;
import java.util.concurrent.CancellationException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * This class holds all of the mundane tasks associated with making an
 * asynchronous request. Most implementing classes should extend this class.
 *
 * @param <R> The type of response this request will give.
 */
abstract class BasicAsynchronousGDSRequest<R> implements AsynchronousGDSRequest {

    private final FutureGDSResponse<R> fFuture;
    /**
     * Holds this request's own future plus the futures of every request merged into it, so one
     * response completes every waiting caller.
     */
    private final List<FutureGDSResponse<R>> fAllFutures = new Vector<FutureGDSResponse<R>>();
    private final Lock fLock = new ReentrantLock();

    private boolean fIsCancelled = false;
    private boolean fStarted = false;

    /**
     * Basic request constructor, initializes the individual future for
     * this request and the fAllFutures list.
     */
    protected BasicAsynchronousGDSRequest() {
        fFuture = initFutures(fAllFutures);
    }

    /**
     * Used by implementing classes to combine two requests, needed for implementing
     * the merge method.
     * 
     * @throws IllegalArgumentException if two requests cannot be merged (call the
     *                                  canMerge method on first request before merging)
     */
    protected BasicAsynchronousGDSRequest(BasicAsynchronousGDSRequest<R> first,
                                          BasicAsynchronousGDSRequest<R> second) {
        // The merged list is [own, first's futures, second's futures]. For example, merging A and
        // B gives C1 with [C1, A, B], and merging C1 with C gives C2 with [C2, C1, A, B, C].
        if (!first.canMerge(second)) {
            throw new IllegalArgumentException("Requests can not be merged.");
        }
        fFuture = initFutures(fAllFutures);
        fAllFutures.addAll(first.getAllFutures());
        fAllFutures.addAll(second.getAllFutures());
    }

    /**
     * Brings a future in to existence and immediately adds it to the passed in list
     * before returning.
     */
    @SuppressWarnings("unchecked")
    private FutureGDSResponse<R> initFutures(List<FutureGDSResponse<R>> futureList) {
        final FutureGDSResponse<R> newFuture = new FutureGDSResponse<R>(this);
        futureList.add(newFuture);
        return newFuture;
    }

    @Override
    public void makeRequest(GDSRequester requester) {
        // The lock is held for the whole request, so cancel cannot succeed once fStarted is set.
        // fStarted is set before the cancel check.
        fLock.lock();
        try {
            fStarted = true;
            if (fIsCancelled) {
                // Thrown so that the catch below completes every future with a
                // CancellationException.
                throw new CancellationException();
            } else {
                completeWithResponse(doMakeRequest(requester));
            }
        } catch (Throwable t) {
            completeWithException(t);
            return;
        } finally {
            fLock.unlock();
        }
    }

    private void completeWithException(Throwable t) {
        PackageLogger.LOGGER.finest("Request threw exception. " + t);
        for (FutureGDSResponse<R> future : getAllFutures()) {
            future.setException(t);
        }
    }

    private void completeWithResponse(R response) {
        PackageLogger.LOGGER.finest("Request completed successfully.");
        for (FutureGDSResponse<R> future : getAllFutures()) {
            future.setResponse(response);
        }
    }

    abstract protected R doMakeRequest(GDSRequester requester) throws ProviderException;

    @Override
    public boolean cancel() {
        fLock.lock();
        try {
            // Succeeds only before the request starts, and only once.
            if (!fStarted && !fIsCancelled) {
                fIsCancelled = true;
                return true;
            } else {
                return false;
            }
        } finally {
            fLock.unlock();
        }
    }

    @Override
    public boolean isCancelled() {
        fLock.lock();
        try {
            return fIsCancelled;
        } finally {
            fLock.unlock();
        }
    }

    public FutureGDSResponse<R> getFutureResponse() {
        return fFuture;
    }

    private List<FutureGDSResponse<R>> getAllFutures() {
        return fAllFutures;
    }
}

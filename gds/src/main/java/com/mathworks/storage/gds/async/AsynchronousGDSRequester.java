/*
 * Runs GDS requests on a fixed set of consumer tasks submitted to the given executor, all fed from
 * one bounded queue. Each submit overload wraps a request in its asynchronous task, queues it and
 * returns the task's future, so callers block only while the queue is full. A consumer takes a
 * task under a lock, folds in the following tasks that canMerge accepts, and performs the merged
 * task against the shared GDSRequester. start must run before stop, and stop queues a special task
 * that cancels every consumer before letting stop return.
 */
package com.mathworks.storage.gds.async;

import com.mathworks.storage.gds.GDSRequester;
import com.mathworks.storage.gds.Location;
import com.mathworks.storage.provider.ProviderException;
import com.mathworks.webservices.gds.model.fileaccess.FileContentReadRequest;
import com.mathworks.webservices.gds.model.fileaccess.FileContentReadResponse;
import com.mathworks.webservices.gds.model.fileaccess.FileContentWriteRequest;
import com.mathworks.webservices.gds.model.fileaccess.FileContentWriteResponse;
import com.mathworks.webservices.gds.model.fileaccess.FileHandleCloseRequest;
import com.mathworks.webservices.gds.model.fileaccess.FileHandleCloseResponse;
import com.mathworks.webservices.gds.model.fileaccess.FileHandleReadOnlyCreateRequest;
import com.mathworks.webservices.gds.model.fileaccess.FileHandleReadOnlyCreateResponse;
import com.mathworks.webservices.gds.model.fileaccess.FileHandleReadWriteCreateRequest;
import com.mathworks.webservices.gds.model.fileaccess.FileHandleReadWriteCreateResponse;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;

/**
 * Queues GDS requests and performs them on a number of consumer threads,
 * merging consecutive requests where possible.
 */
public final class AsynchronousGDSRequester {

    /**
     * Defaults to 256 entries when the system property is unset; a full queue makes submitTask
     * block in put.
     */
    private static final int QUEUE_CAPACITY = Integer.getInteger("com.mathworks.storage.gds.async.QueueLength", 256);

    private final int fThreadCount;
    private final BlockingQueue<AsynchronousGDSRequest> fQueue = new LinkedBlockingQueue<AsynchronousGDSRequest>(QUEUE_CAPACITY);
    private final ExecutorService fExecutorService;
    /**
     * One slot per consumer, filled by start; StopAsynchronousRequest cancels each slot, so stop
     * relies on start having run.
     */
    private final Future<?>[] fFutures;
    private final GDSRequester fRequester;
    /**
     * Lets only one consumer at a time take and merge requests from the queue.
     */
    private final Lock fTaskConsumerLock = new ReentrantLock();

    public AsynchronousGDSRequester(ExecutorService executorService, GDSRequester requester, int numberOfConsumers) {
        fExecutorService = executorService;
        fRequester = requester;
        fThreadCount = numberOfConsumers;
        fFutures = new Future<?>[fThreadCount];
    }

    class RequestTask implements Runnable {
        public void run() {
            // Loops until interrupted; any other exception from taking, merging or performing a
            // task is logged, and the consumer goes on to the next task.
            while (true) {
                try {
                    AsynchronousGDSRequest request = nextTask();
                    request.makeRequest(fRequester);
                } catch (InterruptedException e) {
                    // Restores the flag and ends this consumer; this is how cancel(true) from
                    // StopAsynchronousRequest shuts it down.
                    Thread.currentThread().interrupt();
                    return;
                } catch (Exception e) {
                    PackageLogger.LOGGER.log(Level.WARNING, "Caught Exception while merging tasks.", e);
                }
            }
        }
    }

    public void start() {
        for (int i = 0; i < fThreadCount; i++) {
            // Each consumer is a separate RequestTask on the executor, so how many run at the same
            // time depends on that executor.
            fFutures[i] = fExecutorService.submit(new RequestTask());
        }
    }

    public void stop() throws InterruptedException {
        final StopAsynchronousRequest request = new StopAsynchronousRequest();
        submitTask(request);
        // The queue is FIFO, so every task queued before the stop task has been taken by a
        // consumer before the consumers are cancelled.
        request.await();
    }
    
    private void submitTask(AsynchronousGDSRequest task) {
        boolean interrupted = false;
        // Retries put after each interrupt so the task is never dropped, then restores the
        // interrupt flag once the task is queued.
        while (true) {
            try {
                fQueue.put(task);
                break;
            } catch (InterruptedException ignore) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Provides the next task to consume. Method will try to merge requests if
     * possible.
     *
     * @throws InterruptedException if the thread is interrupted while blocking
     *                              on the queue.
     */
    private AsynchronousGDSRequest nextTask() throws InterruptedException {
        // Interruptible so that a consumer waiting here behind another one can still be cancelled.
        fTaskConsumerLock.lockInterruptibly();
        try {
            // take blocks while the lock is held, so other consumers wait on the lock rather than
            // on the queue; as only the lock holder removes entries, the head seen by peek is the
            // one the next take removes.
            AsynchronousGDSRequest current = fQueue.take();
            // canMerge is given null when the queue is empty. Example: writes A, B and C on one
            // handle with contiguous offsets become A+B and then (A+B)+C, stopping at the first
            // queued task that does not merge.
            while (current.canMerge(fQueue.peek()))
                current = current.merge(fQueue.take());
            return current;
        } finally {
            fTaskConsumerLock.unlock();
        }
    }
    
    // All the publicly advertised requests follow.
    public FutureGDSResponse<FileHandleReadOnlyCreateResponse> submit(FileHandleReadOnlyCreateRequest request,
                              Location location) {
        FileHandleReadOnlyCreateAsynchronousRequest task =
                new FileHandleReadOnlyCreateAsynchronousRequest(request, location);
        // May block while the queue is full; the returned future is completed when a consumer
        // performs this task or a task it was merged into.
        submitTask(task);
        return task.getFutureResponse();
    }

    public FutureGDSResponse<FileHandleReadWriteCreateResponse> submit(FileHandleReadWriteCreateRequest request,
                              Location location) {
        FileHandleReadWriteCreateAsynchronousRequest task =
                new FileHandleReadWriteCreateAsynchronousRequest(request, location);
        submitTask(task);
        return task.getFutureResponse();
    }

    public FutureGDSResponse<FileContentReadResponse> submit(FileContentReadRequest request, Location location) throws ProviderException {
        FileContentReadAsynchronousRequest task =
                new FileContentReadAsynchronousRequest(request, location);
        submitTask(task);
        return task.getFutureResponse();
    }

    public FutureGDSResponse<FileContentWriteResponse> submit(FileContentWriteRequest request, Location location) {
        FileContentWriteAsynchronousRequest task =
                new FileContentWriteAsynchronousRequest(request, location);
        submitTask(task);
        return task.getFutureResponse();
    }

    public FutureGDSResponse<FileHandleCloseResponse> submit(FileHandleCloseRequest request, Location location) {
        FileHandleCloseAsynchronousRequest task =
                new FileHandleCloseAsynchronousRequest(request, location);
        submitTask(task);
        return task.getFutureResponse();
    }

    /**
     * Special task used to cancel all consumer threads of the requester.
     */
    private final class StopAsynchronousRequest extends UnmergableAsynchronousRequest<Void> {

        /**
         * Starts with no permits, so await blocks until doMakeRequest releases one.
         */
        private final Semaphore fSemaphore = new Semaphore(0);

        @Override
        public Void doMakeRequest(GDSRequester requester) {
            for (int i = 0; i < fThreadCount; i++) {
                // cancel(true) interrupts each consumer, including the one running this task,
                // which then leaves at its next interruptible lock or queue wait.
                fFutures[i].cancel(true);
            }
            fSemaphore.release();
            return null;
        }
        
        private void await() throws InterruptedException {
            fSemaphore.acquire();
        }
    }
}

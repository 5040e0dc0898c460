/*
 * A Future that the request side completes through the package-private setResponse or
 * setException, while callers block in get, in timed get or in awaitResponse. One ReentrantLock
 * guards the stored result and the condition that waiters sleep on. Completion sets a flag, wakes
 * every waiter and runs each registered callback, all under that lock. Cancellation is tracked
 * apart from completion and is passed on to the originating request, which is held only weakly.
 */
package com.mathworks.storage.gds.async;

import com.mathworks.storage.provider.ProviderException;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public final class FutureGDSResponse<R> implements Future<R> {
	private final Lock fLock = new ReentrantLock();
	private final Condition fResponseCompleted = fLock.newCondition();
	/**
	 * Set only inside complete, under fLock. isDone reads it without the lock, so it is atomic.
	 */
	private AtomicBoolean fCompleted = new AtomicBoolean(false);
	private R fResponse;
	private Throwable fThrowable;
	/**
	 * Held weakly so this future does not keep its request from being collected. Once the request
	 * is collected, cancel returns false.
	 */
	private final WeakReference<AsynchronousGDSRequest> fRequest;
	private final AtomicBoolean fIsCancelled = new AtomicBoolean(false);
	private final List<CompletionCallback> fCompletionCallbacks = new CopyOnWriteArrayList<CompletionCallback>();
	
	public FutureGDSResponse(AsynchronousGDSRequest request) {
		fRequest = new WeakReference<AsynchronousGDSRequest>(request);
	}
	
	public void addCompletionCallback(CompletionCallback callback) {
		fLock.lock();
		try {
			fCompletionCallbacks.add(callback);
			// a response that came in before the callback was added still reaches it
			if (isComplete())
				callback.onCompleted();
		} finally {
			fLock.unlock();
		}
	}
	
	void setResponse(R response) {
		fLock.lock();
		try {
			fResponse = response;
			complete();
		} finally {
			fLock.unlock();
		}
	}

	void setException(Throwable throwable) {
		fLock.lock();
		try {
			fThrowable = throwable;
			complete();
		} finally {
			fLock.unlock();
		}
	}
	
	public boolean cancel(boolean mayInterruptIfRunning) {
		final boolean wasCancelled = fIsCancelled.getAndSet(true);
		
		final AsynchronousGDSRequest req = fRequest.get();
		// Only the first cancel call reaches the request and returns its answer. Later calls
		// return false, yet isCancelled stays true. This method does not complete the future, so
		// get still waits for setResponse or setException.
		return !wasCancelled && req != null ? req.cancel() : false;
	}

	public boolean isCancelled() {
		return fIsCancelled.get();
	}

	public boolean isDone() {
		return isComplete();
	}

	public R get() throws InterruptedException, ExecutionException {
		fLock.lock();
		try {
			while (!isComplete())
				fResponseCompleted.await();
			
			// If both a throwable and a response were set, the exception wins.
			if (fThrowable != null)
				throw new ExecutionException(fThrowable);
			
			return fResponse;
		} finally {
			fLock.unlock();
		}
	}

	public R get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
		fLock.lock();
		try {
			// The deadline is fixed once, so spurious wakeups do not extend it. For example, a
			// timeout of 2 SECONDS becomes now plus 2000 ms.
			final Date timeoutAt = new Date(System.currentTimeMillis() + unit.toMillis(timeout));
			
			// awaitUntil returns false once the deadline passes. The extra isComplete check lets a
			// completion that raced the deadline still return normally.
			while (!isComplete())
                    if (!fResponseCompleted.awaitUntil(timeoutAt) && !isComplete())
                        throw new TimeoutException();
            
			if (fThrowable != null)
				throw new ExecutionException(fThrowable);
			
			return fResponse;
		} finally {
			fLock.unlock();
		}
	}
	
	public R awaitResponse() throws ProviderException {
		 boolean interrupted = false;
		 
		 while (true) {
			 try {
				  R result = get();
				  // An interrupt during the wait is recorded and the wait goes on. The thread's
				  // interrupt flag is set again before the result is returned.
				  if (interrupted) Thread.currentThread().interrupt();
					  return result;
			  } catch (InterruptedException e) {
				  interrupted = true;
			  } catch (ExecutionException e) {
				  throw launderThrowable(e.getCause());
			  }
		  }
	}
	
	/**
	 * Returns a ProviderException for the caller to throw. Runtime exceptions and errors are
	 * rethrown unchanged, and any other cause is wrapped in IllegalStateException.
	 */
	private static ProviderException launderThrowable(Throwable t) {
      if (t instanceof ProviderException)
          return (ProviderException) t;
      else if (t instanceof RuntimeException)
          throw (RuntimeException) t;
      else if (t instanceof Error)
          throw (Error) t;
      else
          throw new IllegalStateException("Unexpected unchecked exception.", t);
	}
	
	/**
	 * The flag is set before signalAll so woken waiters see completion. Callbacks added after this
	 * point are called by addCompletionCallback.
	 */
	private void complete() {
		fCompleted.set(true);
		fResponseCompleted.signalAll();
		
		// Callbacks run on the completing thread while fLock is held.
		for (CompletionCallback callback : fCompletionCallbacks)
			callback.onCompleted();
		
	}
	
	private boolean isComplete() {
		return fCompleted.get();
	}
	
	public interface CompletionCallback {
		void onCompleted();
	}

}

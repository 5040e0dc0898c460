/*
 * start primes the invalidator's watermark and then runs it again and again on one executor
 * thread, with a fixed delay between the end of one check and the start of the next. stop cancels
 * the repeat. dispose stops it, shuts the executor down and waits up to 10 seconds for it to
 * finish. invalidateAll and setEventPublisher pass straight to the invalidator.
 */
package com.mathworks.storage.gds;

import com.mathworks.storage.provider.EventPublisher;
import com.mathworks.webservices.gds.Notification;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 *
 * Use this class to schedule the CacheInvalidator on a background thread.
 *
 */
public final class BackgroundCacheInvalidator {
    private final ScheduledExecutorService fScheduledExecutorService;
    private final CacheInvalidator fCacheInvalidator;
    private ScheduledFuture<?> fCacheInvalidatorFuture = null;

    public BackgroundCacheInvalidator(final Notification notification,
                                      final InvalidatableFolderCache folderCache,
                                      final OpenFileContentCache cache) {
        fCacheInvalidator = new CacheInvalidator(notification, folderCache, cache);
        fScheduledExecutorService = Executors.newSingleThreadScheduledExecutor(new DaemonThreadFactory("BackgroundCacheInvalidator"));
    }

    public void start(final long delay, final TimeUnit timeUnit) {
        // A delay of zero or less, or a schedule that is already running, only logs. To change the
        // period, call stop and then start again.
        if (delay > 0 && fCacheInvalidatorFuture == null) {
            PackageLogger.LOGGER.finest("Checking for changes on server every " + delay + " " + timeUnit);
            // Runs on the caller's thread before anything is scheduled. It fetches a watermark
            // only when none is held, so restarting after stop picks up changes made while
            // stopped.
            fCacheInvalidator.initialize();
            // Example: a delay of 30 seconds means the first check comes 30 s after start and each
            // later one 30 s after the previous check ends. A run that threw would stop later
            // runs, which is why CacheInvalidator.run catches its exceptions.
            fCacheInvalidatorFuture = fScheduledExecutorService.scheduleWithFixedDelay(fCacheInvalidator,
                    delay, delay, timeUnit);
        } else {
            PackageLogger.LOGGER.finest("Not checking for changes on server as period=" + delay + " and fCacheInvalidatorFuture=" + fCacheInvalidatorFuture);
        }
    }

    public void stop() {
        if (fCacheInvalidatorFuture != null) {
            // Passing true interrupts a check that is running at that moment.
            fCacheInvalidatorFuture.cancel(true);
            fCacheInvalidatorFuture = null;
        }
    }

    public void invalidateAll() {
        fCacheInvalidator.invalidateAll();
    }

    public void setEventPublisher(EventPublisher eventPublisher) {
        fCacheInvalidator.setEventPublisher(eventPublisher);
    }

    public void dispose() {
        PackageLogger.LOGGER.finest("Disposing of BackgroundCacheInvalidator");
        stop();
        fScheduledExecutorService.shutdownNow();
        try {
            fScheduledExecutorService.awaitTermination(10, TimeUnit.SECONDS);
        } catch (final InterruptedException e) {
            // Puts the interrupt flag back, so the caller can still see that the wait was cut
            // short.
            Thread.currentThread().interrupt();
        }
    }
}

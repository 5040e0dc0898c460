/*
 * Receives subscription and connection callbacks from the publish/subscribe client, logs each at
 * FINEST, and uses them for two jobs. The first subscribe callback, success or failure, records
 * the outcome and opens a one-shot latch that subscriptionWasSuccessful waits on for up to ten
 * seconds. A disconnect clears all caches through the BackgroundCacheInvalidator and starts its
 * periodic invalidation, and a reconnect stops it again. Both connection callbacks do nothing
 * until setBackgroundCacheInvalidator has supplied an invalidator.
 */
package com.mathworks.storage.gds;

import com.mathworks.aps.pubsub.StateListener;
import com.mathworks.aps.pubsub.TopicListener;
import com.mathworks.storage.provider.EventPublisher;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/*
 * Class to listen for any events that occur on the
 * GDS PubSub notification client
 */
public class PubSubStateListener implements StateListener {

    private EventPublisher fEventPublisher;
    /**
     * Atomic because it is written on the callback thread and read by the thread waiting in
     * subscriptionWasSuccessful.
     */
    private AtomicBoolean fSubscriptionSuccessful = new AtomicBoolean(false);
    /**
     * A count of one: either subscribe callback opens it, and nothing re-arms it, so later
     * attempts cannot make a waiter block again.
     */
    private CountDownLatch fSubscriptionLatch = new CountDownLatch(1);
    private BackgroundCacheInvalidator fBackgroundCacheInvalidator;
    
    /**
     * Read once from a system property when the class loads; it is -1 when the property is unset
     * and is handed unchanged to the invalidator's start.
     */
    private static final long GDS_CHANGE_INTERVAL_MILLISECS = Long.getLong("com.mathworks.storage.gds.ChangeIntervalMilliSecs", -1);

    @Override
    public void onSubscribeSuccess(String topic, TopicListener topicListener) {
        PackageLogger.LOGGER.finest("onSubscribeSuccess :  topic : " + topic + " , topicListener : " + topicListener);
        // The flag is set before the countdown so that a waiter released by the latch already sees
        // true.
        fSubscriptionSuccessful.set(true);
        fSubscriptionLatch.countDown();
    }

    @Override
    public void onSubscribeFailure(String topic, TopicListener topicListener, Throwable ex) {
        PackageLogger.LOGGER.finest("onSubscribeFailure :  topic : " + topic + " , topicListener : " + topicListener + " , ex : " + ex);
        // Opens the latch without setting the flag, so subscriptionWasSuccessful returns false at
        // once.
        fSubscriptionLatch.countDown();
    }

    @Override
    public void onUnSubscribeSuccess(String topic, TopicListener topicListener) {
        PackageLogger.LOGGER.finest("onUnSubscribeSuccess :  topic : " + topic + " , topicListener : " + topicListener);
    }

    @Override
    public void onUnSubscribeFailure(String topic, TopicListener topicListener, Throwable ex) {
        PackageLogger.LOGGER.finest("onUnSubscribeFailure :  topic : " + topic + " , topicListener : " + topicListener + " , ex : " + ex);
    }

    @Override
    public void onPublishSuccess(String topic, String message) {
        PackageLogger.LOGGER.finest("onPublishSuccess : topic : " + topic + " , message : " + message);
    }

    @Override
    public void onPublishFailure(String topic, String message, Throwable ex) {
        PackageLogger.LOGGER.finest("onPublishFailure :  topic : " + topic + " , message : " + message + " , ex : " + ex);
    }

    /*
     * While disconnected no change notifications arrive, so the caches are
     * invalidated and periodic background invalidation is started.
     */
    @Override
    public void onDisconnected() {
        PackageLogger.LOGGER.finest("onDisconnected");
        if (fBackgroundCacheInvalidator != null) {
            fBackgroundCacheInvalidator.invalidateAll();
            // The full invalidation comes first, then the timer keeps invalidating at the
            // configured interval until onReconnected stops it.
            fBackgroundCacheInvalidator.start(GDS_CHANGE_INTERVAL_MILLISECS, TimeUnit.MILLISECONDS);
        }
    }

    @Override
    public void onReconnected() {
        if (fBackgroundCacheInvalidator != null) {
            // Ends the periodic invalidation that onDisconnected started.
            fBackgroundCacheInvalidator.stop();
        }
        PackageLogger.LOGGER.finest("onReconnected");
    }

    @Override
    public void onClose() {
        PackageLogger.LOGGER.finest("onClose");
    }
    
    public void setEventPublisher(EventPublisher eventPublisher) {
        this.fEventPublisher = eventPublisher;
    }
    
    public void setBackgroundCacheInvalidator(BackgroundCacheInvalidator backgroundCacheInvalidator) {
        fBackgroundCacheInvalidator = backgroundCacheInvalidator;
    }
    
    public boolean subscriptionWasSuccessful() {
        try {
            // The result of await is ignored: after the ten second timeout the method falls
            // through and reports the flag, which is false if no success callback came.
            fSubscriptionLatch.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // keeps the interrupt for the caller to see
            Thread.currentThread().interrupt();
        }
        return fSubscriptionSuccessful.get();
    }
}

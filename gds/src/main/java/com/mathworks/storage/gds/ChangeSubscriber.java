package com.mathworks.storage.gds;

import com.mathworks.aps.pubsub.Client;
import com.mathworks.aps.pubsub.ClientFactory;
import com.mathworks.aps.pubsub.LoggerLevel;
import com.mathworks.aps.pubsub.LoggerListener;
import com.mathworks.storage.provider.EventPublisher;

import java.util.Map;

/**
 * This class manages the GDS push notification subscription and provides the called notification handlers.
 */
public class ChangeSubscriber {
    private final Client fPubSubClient;
    private final GDSChangeTopicListener fGDSChangeTopicListener;
    private final PubSubStateListener fStateListener;

    /**
     * Perform subscription
     * @param clientProperties a props map to build the client from
     * @param invalidatableFolderCache      the cache to invalidate
     * @param openFileContentCache the cache to invalidate
     */
    public ChangeSubscriber(final Map<String, String> clientProperties,
                            final InvalidatableFolderCache invalidatableFolderCache,
                            final OpenFileContentCache openFileContentCache)
    {
        // Both topic paths below begin with the value stored under "credentials.user", so the
        // subscription is tied to that user.
        this(clientProperties.get("credentials.user"),
                invalidatableFolderCache,
                openFileContentCache,
                ClientFactory.createClient(clientProperties, new LoggerListener() {
                    @Override
                    public void onLoggedMessage(final LoggerLevel level, final String message) {
                        // Client log messages are forwarded only at FINEST, prefixed with the
                        // client's own level, so they stay hidden at normal logging levels.
                        PackageLogger.LOGGER.finest(level + " : " + message);
                    }
                }));
    }

    /**
     * Subscribe a ChangeSubscriber to relevant {@link com.mathworks.aps.pubsub.Client}
     * @param invalidatableFolderCache      the cache to invalidate when relevant folder change is detected
     * @param openFileContentCache the cache to invalidate when relevant folder change is detected
     */
    public ChangeSubscriber(final String wsUser,
                            final InvalidatableFolderCache invalidatableFolderCache,
                            final OpenFileContentCache openFileContentCache)
    {
        this(wsUser,
                invalidatableFolderCache,
                openFileContentCache,
                ClientFactory.createClient());
    }



    private ChangeSubscriber(final String wsUser,
                             final InvalidatableFolderCache invalidatableFolderCache,
                             final OpenFileContentCache openFileContentCache,
                             final Client client) {
        fPubSubClient = client;

        // This listener will catch errors thrown when the pubSubClient tries to connect to the server to subscribe.
        fStateListener = new PubSubStateListener();
        // The state listener is registered before either subscribe call so that it sees any
        // connection error those calls raise.
        fPubSubClient.addStateListener(fStateListener);

        // Prepare a GDSChangeTopicListener to be called when our topic notifies updates
        fGDSChangeTopicListener = new GDSChangeTopicListener(invalidatableFolderCache, openFileContentCache);

        // Subscribe to GDS change notifications
        final String resourceChangeTopic = "/" + wsUser + "/gds/content/resourceChange";
        // One listener serves both topics, so resource changes and attribute changes go to the
        // same caches.
        fPubSubClient.subscribe(resourceChangeTopic, fGDSChangeTopicListener);

        final String attributesChangeTopic = "/" + wsUser + "/gds/content/resourceAttributesChange";
        fPubSubClient.subscribe(attributesChangeTopic, fGDSChangeTopicListener);
    }

    /**
     * This is a request to determine whether the subscription request resulted in a failure or not.
     * It is worth using for early detection, but not a failsafe because the
     * implied failure state does not mean that a future subscription will also
     * fail.
     *
     * @return whether the state listener has seen the subscription succeed
     */
    public boolean subscriptionWasSuccessful() {
        // This reflects only what the state listener has seen so far. A later success or failure
        // can still change it.
        return fStateListener.subscriptionWasSuccessful();
    }


    /**
     * Set the event publisher used by the change and state listeners
     *
     * @param eventPublisher the eventPublisher
     */
    public void setEventPublisher(final EventPublisher eventPublisher) {
        // Both listeners share a single publisher.
        fGDSChangeTopicListener.setEventPublisher(eventPublisher);
        fStateListener.setEventPublisher(eventPublisher);
    }

    /**
     * Set the setBackgroundCacheInvalidator for force-dropping cached folder content
     * @param backgroundCacheInvalidator the setBackgroundCacheInvalidator
     */
    public void setBackgroundCacheInvalidator(final BackgroundCacheInvalidator backgroundCacheInvalidator) {
        fStateListener.setBackgroundCacheInvalidator(backgroundCacheInvalidator);
    }

    /**
     * Close the pub/sub client.
     */
    public void dispose() {
        PackageLogger.LOGGER.finest("Disposing of ChangeSubscriber");
        // The client field is final, so once it is closed this subscriber stops delivering
        // notifications for good.
        fPubSubClient.close();
    }
}

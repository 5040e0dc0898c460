// Stand-in for the pub/sub client library's connection-state listener (in-process broker; see Broker).
package com.mathworks.aps.pubsub;

public interface StateListener {
    void onSubscribeSuccess(String topic, TopicListener listener);

    void onSubscribeFailure(String topic, TopicListener listener, Throwable ex);

    void onUnSubscribeSuccess(String topic, TopicListener listener);

    void onUnSubscribeFailure(String topic, TopicListener listener, Throwable ex);

    void onPublishSuccess(String topic, String message);

    void onPublishFailure(String topic, String message, Throwable ex);

    void onDisconnected();

    void onReconnected();

    void onClose();
}

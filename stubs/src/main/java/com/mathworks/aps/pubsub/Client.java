// Stand-in for the pub/sub client library's client (in-process broker; see Broker).
package com.mathworks.aps.pubsub;

public interface Client {
    void addStateListener(StateListener listener);

    void subscribe(String topic, TopicListener listener);

    void close();
}

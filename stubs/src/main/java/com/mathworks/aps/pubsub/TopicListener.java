// Stand-in for the pub/sub client library's topic listener (in-process broker; see Broker).
package com.mathworks.aps.pubsub;

public interface TopicListener {
    void onMessage(String topic, String body);
}

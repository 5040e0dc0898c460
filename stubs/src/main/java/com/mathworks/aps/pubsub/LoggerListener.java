// Stand-in for the pub/sub client library's log sink (in-process broker; see Broker).
package com.mathworks.aps.pubsub;

public interface LoggerListener {
    void onLoggedMessage(LoggerLevel level, String message);
}

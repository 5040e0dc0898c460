// Stand-in for the pub/sub client library's log levels (in-process broker; see Broker).
package com.mathworks.aps.pubsub;

public enum LoggerLevel {
    INFO
}

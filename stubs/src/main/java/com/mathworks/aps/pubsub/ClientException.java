// Stand-in for the pub/sub client library's connection failure (in-process broker; see Broker).
package com.mathworks.aps.pubsub;

public class ClientException extends RuntimeException {
    public ClientException(String message) {
        super(message);
    }
}

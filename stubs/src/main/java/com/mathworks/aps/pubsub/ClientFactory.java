// Stand-in for the pub/sub client library's factory: clients of the in-process Broker. A client
// "connects" when the properties name a service url and a user with a non-empty token.
package com.mathworks.aps.pubsub;

import java.util.Map;

public final class ClientFactory {
    private ClientFactory() {
    }

    public static Client createClient(Map<String, String> properties, LoggerListener logger) {
        final String url = properties.get("service.url");
        final String token = properties.get("credentials.mwatoken");
        if (url == null || properties.get("credentials.user") == null || token == null || token.isEmpty()) {
            throw new ClientException("Cannot connect to " + url + ": no user or token");
        }
        logger.onLoggedMessage(LoggerLevel.INFO, "Connected to the in-process broker for " + url);
        return Broker.INSTANCE.connect(logger);
    }

    public static Client createClient() {
        return Broker.INSTANCE.connect(null);
    }
}

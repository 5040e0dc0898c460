// Stand-in for the desktop's web proxy settings (the type WebproxyFactory returns).
package com.mathworks.webproxy;

public class ProxyConfiguration {
    private final String fHost;
    private final int fPort;

    ProxyConfiguration(String host, int port) {
        fHost = host;
        fPort = port;
    }
}

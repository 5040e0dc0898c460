// Stand-in for the web-service client library's connection settings (ClientConfiguration).
// The local store needs no connection; the timeouts are kept only so callers can set them.
package com.mathworks.webservices.client.core;

public class ClientConfiguration {
    private int fConnectionTimeout;
    private int fSocketTimeout;

    public ClientConfiguration() {
    }

    public void setConnectionTimeout(int milliseconds) {
        fConnectionTimeout = milliseconds;
    }

    public void setSocketTimeout(int milliseconds) {
        fSocketTimeout = milliseconds;
    }
}

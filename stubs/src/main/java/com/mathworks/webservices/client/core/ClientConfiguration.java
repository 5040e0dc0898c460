// Stand-in for the web-service client library's connection settings (ClientConfiguration).
// The local store needs no connection; the timeouts callers set are ignored.
package com.mathworks.webservices.client.core;

public class ClientConfiguration {
    public ClientConfiguration() {
    }

    public void setConnectionTimeout(int milliseconds) {
    }

    public void setSocketTimeout(int milliseconds) {
    }
}

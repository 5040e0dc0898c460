// Stand-in for the web-service client library's ServiceNotFoundException: the endpoint names no
// store (not a file: URL).
package com.mathworks.webservices.client.core;

public class ServiceNotFoundException extends RuntimeException {
    public ServiceNotFoundException(String message) {
        super(message);
    }
}

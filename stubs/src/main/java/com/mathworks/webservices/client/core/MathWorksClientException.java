// Stand-in for the web-service client library's transport failure (MathWorksClientException):
// thrown when the store cannot be reached or read.
package com.mathworks.webservices.client.core;

public class MathWorksClientException extends RuntimeException {
    public MathWorksClientException(String message, Throwable cause) {
        super(message, cause);
    }
}

// Stand-in for the web-service client library's service error (MathWorksServiceException):
// the store refused a request; getErrorCode() is the name of a GDSErrorCode constant.
package com.mathworks.webservices.client.core;

public class MathWorksServiceException extends RuntimeException {
    private final String fErrorCode;

    public MathWorksServiceException(String errorCode, String message) {
        super(errorCode + ": " + message);
        fErrorCode = errorCode;
    }

    public String getErrorCode() {
        return fErrorCode;
    }
}

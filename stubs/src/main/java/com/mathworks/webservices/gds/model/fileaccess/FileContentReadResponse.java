// Stand-in for the storage service client library's reply FileContentReadResponse (see GDSClientImpl).
package com.mathworks.webservices.gds.model.fileaccess;

public class FileContentReadResponse {
    private final byte[] fResponseBody;
    private final int fContentLength;

    public FileContentReadResponse(byte[] responseBody, int contentLength) {
        fResponseBody = responseBody;
        fContentLength = contentLength;
    }

    public byte[] getResponseBody() {
        return fResponseBody;
    }

    public int getContentLength() {
        return fContentLength;
    }
}

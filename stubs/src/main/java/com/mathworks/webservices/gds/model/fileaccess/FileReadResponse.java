// Stand-in for the storage service client library's reply FileReadResponse (see GDSClientImpl).
package com.mathworks.webservices.gds.model.fileaccess;

public class FileReadResponse {
    private final byte[] fResponseBody;

    public FileReadResponse(byte[] responseBody) {
        fResponseBody = responseBody;
    }

    public byte[] getResponseBody() {
        return fResponseBody;
    }
}

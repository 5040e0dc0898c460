// Stand-in for the storage service client library's source of login tokens (see GDSClientImpl).
package com.mathworks.webservices.gds.model.authentication;

public interface CredentialsProvider {
    String getToken();

    void newSession(String sessionId);
}

// Stand-in for the storage service client library's request LoginRequest (see GDSClientImpl).
package com.mathworks.webservices.gds.model.authentication;

public class LoginRequest {
    private String fToken;
    private CredentialsProvider fCredentialsProvider;

    public LoginRequest withToken(String token) {
        fToken = token;
        return this;
    }

    public String getToken() {
        return fToken;
    }

    public LoginRequest withCredentialsProvider(CredentialsProvider credentialsProvider) {
        fCredentialsProvider = credentialsProvider;
        return this;
    }

    public CredentialsProvider getCredentialsProvider() {
        return fCredentialsProvider;
    }
}

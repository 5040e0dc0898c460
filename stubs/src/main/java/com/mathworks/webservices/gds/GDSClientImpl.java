// Stand-in for the storage service client library's client (GDSClientImpl). Sign-in is a plain
// stand-in: any non-empty login token is accepted and becomes the session id, and any non-empty
// session id is accepted; the session id names the signed-in user. Requests are served by
// LocalStore from the store folder the endpoint (a file: URL) names.
package com.mathworks.webservices.gds;

import com.mathworks.webservices.client.core.MathWorksServiceException;
import com.mathworks.webservices.gds.core.http.GDSHttpClient;
import com.mathworks.webservices.gds.model.GDSErrorCode;
import com.mathworks.webservices.gds.model.authentication.CredentialsProvider;
import com.mathworks.webservices.gds.model.authentication.LoginRequest;
import com.mathworks.webservices.gds.model.authentication.LogoutRequest;

public class GDSClientImpl implements GDSClient {
    private final LocalStore fStore = new LocalStore(this);
    private volatile String fEndpoint;
    private volatile String fSessionId;
    private volatile String fOriginId = "";

    public GDSClientImpl(GDSHttpClient httpClient) {
    }

    @Override
    public void login(LoginRequest request) {
        final CredentialsProvider credentials = request.getCredentialsProvider();
        final String token = credentials != null ? credentials.getToken() : request.getToken();
        if (token == null || token.isEmpty()) {
            throw new MathWorksServiceException(GDSErrorCode.AUTHENTICATION_ERROR.name(), "no login token");
        }
        fSessionId = token;
        if (credentials != null) {
            credentials.newSession(fSessionId);
        }
    }

    @Override
    public void logout(LogoutRequest request) {
        fSessionId = null;
    }

    @Override
    public void setSessionId(String sessionId) {
        fSessionId = sessionId;
    }

    @Override
    public String getSessionId() {
        return fSessionId;
    }

    @Override
    public void setApplicationId(String applicationId) {
    }

    @Override
    public FileAccess getFileAccess() {
        return fStore;
    }

    @Override
    public Notification getNotification() {
        return fStore;
    }

    @Override
    public ConfigurationManagement getConfigurationManagement() {
        return fStore;
    }

    public void setEndpoint(String endpoint) {
        fEndpoint = endpoint;
    }

    public String getEndpoint() {
        return fEndpoint;
    }

    public void setClientString(String clientString) {
    }

    public void setLocale(String locale) {
    }

    public void setGdsClientType(String clientType) {
    }

    public void setOriginId(String originId) {
        fOriginId = originId;
    }

    String getOriginId() {
        return fOriginId;
    }
}

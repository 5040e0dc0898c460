// Stand-in for the storage service client library's client (GDSClient): holds the session under
// which every request is made.
package com.mathworks.webservices.gds;

import com.mathworks.webservices.gds.model.authentication.LoginRequest;
import com.mathworks.webservices.gds.model.authentication.LogoutRequest;

public interface GDSClient {
    void login(LoginRequest request);

    void logout(LogoutRequest request);

    void setSessionId(String sessionId);

    String getSessionId();

    void setApplicationId(String applicationId);

    FileAccess getFileAccess();

    Notification getNotification();

    ConfigurationManagement getConfigurationManagement();
}

package com.mathworks.storage.gds;

import com.mathworks.mlwebservices.WSEndPoints;
import com.mathworks.storage.provider.PermissionDeniedException;
import com.mathworks.storage.provider.StorageURI;
import com.mathworks.webservices.gds.GDSClient;
import com.mathworks.webservices.gds.model.authentication.CredentialsProvider;

/**
 * Provides GDS client instances based on config supplied in system properties.
 * Note that if configuration changes in the system properties after the instance is created,
 * we will possibly not pick it up, so it's best to construct this class sometime near when
 * the relevant properties are set if they need to apply.
 */
public final class GDSClientFactorySystemProperties implements GDSClientFactory {
    private static final String GDS_ENDPOINT_PROPERTY = "com.mathworks.storage.gds.Endpoint";
    private static final String GDS_SESSIONID_PROPERTY = "com.mathworks.storage.gds.SessionId";
    private static final String GDS_LOGINTOKEN_PROPERTY = "com.mathworks.storage.gds.LoginToken";
    private static final String GDS_CLIENTTYPE_PROPERTY = "com.mathworks.storage.gds.ClientType";
    /**
     * Read when the class loads, not per instance. Changing the endpoint property after that has
     * no effect, even for new instances.
     */
    private static final String GDS_ENDPOINT = System.getProperty(GDS_ENDPOINT_PROPERTY, WSEndPoints.getGDSEndPoint());
    private final GDSClientFactory fClientFactory;

    public GDSClientFactorySystemProperties(final String clientString) {
        // A session id takes precedence. The login token is consulted only when no session id is
        // set.
        final String sessionId = System.getProperty(GDS_SESSIONID_PROPERTY);
        if (sessionId != null) {
            fClientFactory = GDSClientFactories.fromSessionId(sessionId, clientString, getClientType(), GDS_ENDPOINT);
        } else if (System.getProperty(GDS_LOGINTOKEN_PROPERTY) != null) {
            // Only the token's presence is checked here. Its value is read again through getToken,
            // so a later change to the property is picked up.
            fClientFactory = GDSClientFactories.fromCredentialsProvider(new SystemPropertyCredentialsProvider(GDS_LOGINTOKEN_PROPERTY), clientString, getClientType(), GDS_ENDPOINT);
        } else {
            // Construction fails immediately, rather than at first use, when neither property is
            // set.
            throw new IllegalStateException("Neither " + GDS_SESSIONID_PROPERTY + ", nor " + GDS_LOGINTOKEN_PROPERTY + " system property has been set.");
        }

    }

    public void setSessionID(String sessionId) {
        //No-op
    }

    public GDSClient makeGDSClientAndLogin(StorageURI location) throws PermissionDeniedException {
        return fClientFactory.makeGDSClientAndLogin(location);
    }

    private static class SystemPropertyCredentialsProvider implements CredentialsProvider {
        private final String fSystemPropertyName;

        SystemPropertyCredentialsProvider(String systemPropertyName) {
            fSystemPropertyName = systemPropertyName;
        }


        /**
         * Returns null if the property has been cleared since construction.
         */
        public String getToken() {
            return System.getProperty(fSystemPropertyName);
        }

        /**
         * The renewed session id is only logged, not stored.
         */
        public void newSession(String sessionId) {
            PackageLogger.LOGGER.finest("GDS Session has been renewed.");
        }
    }

    /**
     * Called from the constructor. An unset property gives an empty client type.
     */
    private static String getClientType() {
        return System.getProperty(GDS_CLIENTTYPE_PROPERTY, "");
    }
}

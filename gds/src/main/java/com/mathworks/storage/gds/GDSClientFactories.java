/*
 * Builds GDSClientFactory instances. Each call to makeGDSClientAndLogin on one of them constructs
 * a new, fully configured client and authenticates it in one of three ways: through a credentials
 * provider, through a login token, or by adopting a fixed session id. Overloads without an
 * endpoint use WSEndPoints.getGDSEndPoint(). fromClient reuses an existing client's session id
 * and, for a GDSClientImpl, its endpoint. Every path goes through makeGDSClient, which reads
 * timeouts, buffer sizes, proxy mode, locale and origin id from JVM system properties and applies
 * them to the client. setSessionID on the returned factories does nothing.
 */
package com.mathworks.storage.gds;

import com.mathworks.mlwebservices.WSEndPoints;
import com.mathworks.mlwebservices.ws_client_core.webproxy.MathWorksWebServiceClientProxyConfigurator;
import com.mathworks.storage.provider.StorageURI;
import com.mathworks.webproxy.WebproxyFactory;
import com.mathworks.webservices.client.core.ClientConfiguration;
import com.mathworks.webservices.gds.GDSClient;
import com.mathworks.webservices.gds.GDSClientImpl;
import com.mathworks.webservices.gds.core.http.GDSHttpClient;
import com.mathworks.webservices.gds.model.authentication.CredentialsProvider;
import com.mathworks.webservices.gds.model.authentication.LoginRequest;

import java.util.Locale;

public final class GDSClientFactories {
    /**
     * The default locale is captured once, at class initialization, so later Locale.setDefault
     * calls do not change what new clients send.
     */
    private static final String LOCALE_STRING = Locale.getDefault().toString();

    private static final String PROXY_MODE_PROPERTY = "com.mathworks.storage.gds.ProxyMode";
    private static final String PROXY_SYSTEM = "system";
    private static final String PROXY_MANUAL = "manual";
    private static final String PROXY_DIRECT = "direct";

    private static final int DEFAULT_BUFFER_SIZE = 128000;
    private static final String TRANSMIT_BUFFER_SIZE_PROPERTY = "com.mathworks.storage.gds.TransmitBufferSizeBytes";
    private static final String RECEIVE_BUFFER_SIZE_PROPERTY = "com.mathworks.storage.gds.ReceiveBufferSizeBytes";
    /**
     * Both timeouts are parsed once, at class load, and applied to every client; with neither
     * property set, each is 300000 ms. A non-numeric value makes Integer.parseInt throw, which
     * fails class initialization.
     */
    private static final int GDS_CLIENT_CONNECTION_TIMEOUT =
            Integer.parseInt(System.getProperty("com.mathworks.storage.gds.ClientConnectionTimeout", "300000")); //5 min
    private static final int GDS_CLIENT_SOCKET_TIMEOUT =
            Integer.parseInt(System.getProperty("com.mathworks.storage.gds.ClientSocketTimeout", "300000")); //5 min
    /**
     * The origin id is read once, at class initialization, and stamped on every client made here.
     */
    private static final String ORIGIN_ID = GDSOriginIdProperty.getProperty();

    public static GDSClientFactory fromCredentialsProvider(final CredentialsProvider credentialsProvider, final String clientString, final String clientType) {
        return fromCredentialsProvider(credentialsProvider, clientString, clientType, WSEndPoints.getGDSEndPoint());
    }

    public static GDSClientFactory fromCredentialsProvider(final CredentialsProvider credentialsProvider, final String clientString, final String clientType, final String endPoint) {
        // Nothing is cached between calls: each call builds a fresh client and sends a new login,
        // and the location argument plays no part in it.
        return new GDSClientFactory() {
            public GDSClient makeGDSClientAndLogin(StorageURI uri) {
                PackageLogger.LOGGER.finest("Using CredentialsProvider for GDS login");
                GDSClient client = makeGDSClient(clientString, clientType, endPoint);
                client.login(new LoginRequest().withCredentialsProvider(credentialsProvider));
                return client;
            }

            public void setSessionID(String sessionId) {
                // No-op
            }
        };
    }

    public static GDSClientFactory fromLoginToken(final String loginToken, final String clientString, final String clientType) {
        return fromLoginToken(loginToken, clientString, clientType, WSEndPoints.getGDSEndPoint());
    }

    public static GDSClientFactory fromLoginToken(final String loginToken, final String clientString, final String clientType, final String endPoint) {
        return new GDSClientFactory() {
            public GDSClient makeGDSClientAndLogin(StorageURI uri) {
                PackageLogger.LOGGER.finest("Logging into GDS with token");
                GDSClient client = makeGDSClient(clientString, clientType, endPoint);
                client.login(new LoginRequest().withToken(loginToken));
                return client;
            }

            public void setSessionID(String sessionId) {
                // No-op
            }
        };
    }

    public static GDSClientFactory fromSessionId(final String sessionId, final String clientString, final String clientType) {
        return fromSessionId(sessionId, clientString, clientType, WSEndPoints.getGDSEndPoint());
    }

    public static GDSClientFactory fromSessionId(final String sessionId, final String clientString, final String clientType, final String endPoint) {
        return new GDSClientFactory() {
            public GDSClient makeGDSClientAndLogin(StorageURI uri) {
                PackageLogger.LOGGER.finest("Using GDS SessionId");
                final GDSClient client = makeGDSClient(clientString, clientType, endPoint);
                // No login request is sent; the client simply adopts the session id that was fixed
                // when the factory was made.
                client.setSessionId(sessionId);
                return client;
            }

            public void setSessionID(String sessionId) {
                // No-op
            }
        };
    }

    public static GDSClientFactory fromClient(GDSClient client, final String clientString, final String clientType) {
        final String endpoint;
        // Only GDSClientImpl exposes its endpoint. Any other implementation falls back to the
        // default endpoint, which need not be the one that client was using.
        if(client instanceof GDSClientImpl){
            endpoint = ((GDSClientImpl)client).getEndpoint();
        } else{
            endpoint = WSEndPoints.getGDSEndPoint();
        }
        return fromClient(client, clientString, clientType, endpoint);
    }

    public static GDSClientFactory fromClient(GDSClient client, final String clientString, final String clientType, final String endPoint) {
        // The session id is read here, once; a session the client picks up afterwards is not seen
        // by the returned factory.
        return fromSessionId(client.getSessionId(), clientString, clientType, endPoint);
    }

    private GDSClientFactories() {}

    private static void configureClientProxy(final GDSClientImpl client, final String proxyMode, final String endPoint) {

        // The property is compared exactly, so any value other than "direct" or "manual",
        // including a misspelling, takes the system-proxy branch.
        if (PROXY_DIRECT.equals(proxyMode)) {
            PackageLogger.LOGGER.finest("Using proxy mode: " + PROXY_DIRECT);
        } else {
            MathWorksWebServiceClientProxyConfigurator clientWrapper;

            if (PROXY_MANUAL.equals(proxyMode)) { //manual proxy settings
                PackageLogger.LOGGER.finest("Using proxy mode: " + PROXY_MANUAL);
                clientWrapper = new MathWorksWebServiceClientProxyConfigurator(
                        WebproxyFactory.createPropertiesOnlyProxyConfiguration(), endPoint);
            } else { // configure from system
                PackageLogger.LOGGER.finest("Using proxy mode: " + PROXY_SYSTEM);
                clientWrapper = new MathWorksWebServiceClientProxyConfigurator(endPoint);
            }
            clientWrapper.configureClient(client);
        }
        // The endpoint is set in all three modes, after any proxy configuration has run.
        client.setEndpoint(endPoint);
    }

    private static GDSClient makeGDSClient(String clientString, String clientType, String endPoint) {
        PackageLogger.LOGGER.finest("Using GDS endpoint: " + endPoint);
        // Integer.getInteger returns 128000 when the property is absent or not a valid integer, so
        // a bad value never throws here.
        final int transmitBufferSize = Integer.getInteger(TRANSMIT_BUFFER_SIZE_PROPERTY, DEFAULT_BUFFER_SIZE);
        final int receiveBufferSize = Integer.getInteger(RECEIVE_BUFFER_SIZE_PROPERTY, DEFAULT_BUFFER_SIZE);
        final ClientConfiguration clientConfig = new ClientConfiguration();
        clientConfig.setConnectionTimeout(GDS_CLIENT_CONNECTION_TIMEOUT);
        clientConfig.setSocketTimeout(GDS_CLIENT_SOCKET_TIMEOUT);
        final GDSHttpClient httpClient = new GDSHttpClient(
                clientConfig,
                transmitBufferSize,
                receiveBufferSize);

        final GDSClientImpl client = new GDSClientImpl(httpClient);
        // Unlike the timeouts, the proxy mode and buffer sizes are read on every call, so changing
        // those properties affects clients made afterwards.
        final String proxyMode = System.getProperty(PROXY_MODE_PROPERTY, PROXY_DIRECT); //default is direct
        configureClientProxy(client, proxyMode, endPoint);
        client.setClientString(clientString);
        client.setLocale(LOCALE_STRING);
        client.setGdsClientType(clientType);
        client.setOriginId(ORIGIN_ID);
        return client;
    }
}

/*
 * Builds one GDS client when constructed, configuring buffer sizes, proxy, endpoint, locale,
 * client type and origin id from system properties and defaults, and logs it in on request.
 * makeGDSClientAndLogin chooses a session login when a session id was set through setSessionID or
 * the session-id property exists. Otherwise it uses a token login when the login-token property
 * exists, and if neither is present it refuses with PermissionDeniedException. Both login paths
 * return the same client instance every time.
 */
package com.mathworks.storage.gds;

import com.mathworks.mlwebservices.WSEndPoints;
import com.mathworks.mlwebservices.ws_client_core.webproxy.MathWorksWebServiceClientProxyConfigurator;
import com.mathworks.storage.provider.PermissionDeniedException;
import com.mathworks.storage.provider.StorageURI;
import com.mathworks.webproxy.WebproxyFactory;
import com.mathworks.webservices.client.core.ClientConfiguration;
import com.mathworks.webservices.gds.GDSClient;
import com.mathworks.webservices.gds.GDSClientImpl;
import com.mathworks.webservices.gds.core.http.GDSHttpClient;
import com.mathworks.webservices.gds.model.authentication.CredentialsProvider;
import com.mathworks.webservices.gds.model.authentication.LoginRequest;

import java.util.Locale;

public class LazyGDSClientFactory implements GDSClientFactory {

  private String fClientString;
  /**
   * Created once in the constructor and reused by every login call.
   */
  private GDSClient fClient;

  /**
   * Used for both the send and receive buffers when their properties are absent or not valid
   * integers.
   */
  private static final int DEFAULT_BUFFER_SIZE = 128000;
  private static final String TRANSMIT_BUFFER_SIZE_PROPERTY = "com.mathworks.storage.gds.TransmitBufferSizeBytes";
  private static final String RECEIVE_BUFFER_SIZE_PROPERTY = "com.mathworks.storage.gds.ReceiveBufferSizeBytes";
  //todo: can we get this by means other than using the default locale?
  private static final String LOCALE_STRING = Locale.getDefault().toString();

  private static final String PROXY_MODE_PROPERTY = "com.mathworks.storage.gds.ProxyMode";
  private static final String PROXY_SYSTEM = "system";
  private static final String PROXY_MANUAL = "manual";
  private static final String PROXY_DIRECT = "direct";

  private static final String GDS_ENDPOINT_PROPERTY = "com.mathworks.storage.gds.Endpoint";
  private static final String GDS_SESSIONID_PROPERTY = "com.mathworks.storage.gds.SessionId";
  private static final String GDS_LOGINTOKEN_PROPERTY = "com.mathworks.storage.gds.LoginToken";
  private static final String GDS_CLIENTTYPE_PROPERTY = "com.mathworks.storage.gds.ClientType";

  /**
   * Fixed at class load; the property, if set, overrides the endpoint from WSEndPoints.
   */
  private static final String GDS_ENDPOINT = System.getProperty(GDS_ENDPOINT_PROPERTY, WSEndPoints.getGDSEndPoint());

  private static final String ORIGIN_ID = GDSOriginIdProperty.getProperty();
  /**
   * A value set here takes precedence over the session-id property and by itself selects session
   * login.
   */
  private String fSessionID = null;

  private static String getClientType() {
    // Empty string when the property is unset.
    return System.getProperty(GDS_CLIENTTYPE_PROPERTY, "");
  }

  private boolean loginTypeIsSession() {
    return fSessionID != null || System.getProperty(GDS_SESSIONID_PROPERTY) != null;
  }

  private boolean loginTypeIsToken() {
    return System.getProperty(GDS_LOGINTOKEN_PROPERTY) != null;
  }

  public LazyGDSClientFactory(String clientString) {
    fClientString = clientString;
    // The client is built here, but no login happens until makeGDSClientAndLogin is called.
    this.fClient = makeClient(fClientString);
  }

  private static GDSClient makeClient(String clientStringName) {
    int sendSizeBytes = Integer.getInteger(TRANSMIT_BUFFER_SIZE_PROPERTY, DEFAULT_BUFFER_SIZE);
    int receiveSizeBytes = Integer.getInteger(RECEIVE_BUFFER_SIZE_PROPERTY, DEFAULT_BUFFER_SIZE);

    GDSHttpClient httpClient = new GDSHttpClient(new ClientConfiguration(), sendSizeBytes, receiveSizeBytes);
    GDSClientImpl gdsClient = new GDSClientImpl(httpClient);

    // The proxy mode defaults to direct, which sets only the endpoint.
    configureClientProxy(gdsClient, System.getProperty(PROXY_MODE_PROPERTY, PROXY_DIRECT), GDS_ENDPOINT);

    gdsClient.setClientString(clientStringName);
    gdsClient.setLocale(LOCALE_STRING);
    gdsClient.setGdsClientType(getClientType());
    gdsClient.setOriginId(ORIGIN_ID);

    return gdsClient;
  }

  @Override
  public GDSClient makeGDSClientAndLogin(StorageURI storageURI) throws PermissionDeniedException {
    // Session login is checked first, so when both a session id and a login token exist, the token
    // is never used.
    if (loginTypeIsSession()) {
      PackageLogger.LOGGER.finest("Doing session login...");
      doSessionLogin();
      return fClient;
    } else if (loginTypeIsToken()) {
      PackageLogger.LOGGER.finest("Doing credentials login...");
      doCredentialsLogin();
      return fClient;
    }
    throw new PermissionDeniedException(storageURI);
  }

  @Override
  public void setSessionID(final String sessionID) {
    fSessionID = sessionID;
  }

  private void doSessionLogin() {
    if (fSessionID != null) {
      fClient.setSessionId(fSessionID);
    } else {
      // Reached only when the session-id property is set, since loginTypeIsSession was true while
      // fSessionID is null.
      fClient.setSessionId(System.getProperty(GDS_SESSIONID_PROPERTY));
    }
  }

  private void doCredentialsLogin() {
    // The token is not read here; the provider reads the property each time its getToken is
    // called.
    fClient.login(
        new LoginRequest().withCredentialsProvider(new SystemPropertyCredentialsProvider(GDS_LOGINTOKEN_PROPERTY)));
  }

  private static void configureClientProxy(GDSClientImpl gdsClientImpl, String proxyMode, String endpoint) {
    // The manual mode uses a proxy configuration built only from properties. Any other non-direct
    // value, including system, uses the configurator's default setup. The endpoint is set in every
    // mode.
    if (!PROXY_DIRECT.equals(proxyMode)) {
      MathWorksWebServiceClientProxyConfigurator proxyConfigurator = null;

      if (PROXY_MANUAL.equals(proxyMode)) {
        proxyConfigurator = new MathWorksWebServiceClientProxyConfigurator(
            WebproxyFactory.createPropertiesOnlyProxyConfiguration(), endpoint);
      } else {
        proxyConfigurator = new MathWorksWebServiceClientProxyConfigurator(endpoint);
      }

      proxyConfigurator.configureClient(gdsClientImpl);
    }
    gdsClientImpl.setEndpoint(endpoint);
  }

  private static class SystemPropertyCredentialsProvider implements CredentialsProvider {

    private final String fSystemPropertyName;

    SystemPropertyCredentialsProvider(String systemPropertyName) {
      fSystemPropertyName = systemPropertyName;
    }

    @Override
    public String getToken() {
      // Read on each call, so a token changed after construction is picked up; null when the
      // property is unset.
      return System.getProperty(fSystemPropertyName);
    }

    @Override
    public void newSession(String sessionId) {
      // A renewed session id is only logged, not stored.
      PackageLogger.LOGGER.finest("GDS Session has been renewed.");
    }
  }
}

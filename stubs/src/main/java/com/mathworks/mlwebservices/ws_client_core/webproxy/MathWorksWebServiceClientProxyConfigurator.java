// Stand-in for the desktop's web-service proxy configurator. The stand-in storage service is a
// local store folder reached without any network, so configuring a client leaves it unchanged.
package com.mathworks.mlwebservices.ws_client_core.webproxy;

import com.mathworks.webproxy.ProxyConfiguration;
import com.mathworks.webservices.gds.GDSClientImpl;

public class MathWorksWebServiceClientProxyConfigurator {
    public MathWorksWebServiceClientProxyConfigurator(String endpoint) {
    }

    public MathWorksWebServiceClientProxyConfigurator(ProxyConfiguration configuration, String endpoint) {
    }

    public void configureClient(GDSClientImpl client) {
        // no network, so no proxy to apply
    }
}

// Stand-in for the desktop's web proxy settings factory (WebproxyFactory). The stand-in storage
// service needs no network, so no proxy settings are read.
package com.mathworks.webproxy;

public final class WebproxyFactory {
    private WebproxyFactory() {
    }

    public static ProxyConfiguration createPropertiesOnlyProxyConfiguration() {
        return new ProxyConfiguration();
    }
}

// Stand-in for the desktop's web proxy settings factory (WebproxyFactory): proxy settings from
// the standard Java proxy properties.
package com.mathworks.webproxy;

public final class WebproxyFactory {
    private WebproxyFactory() {
    }

    public static ProxyConfiguration createPropertiesOnlyProxyConfiguration() {
        return new ProxyConfiguration(System.getProperty("https.proxyHost"), Integer.getInteger("https.proxyPort", -1));
    }
}

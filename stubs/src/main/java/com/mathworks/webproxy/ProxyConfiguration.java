// Stand-in for the desktop's web proxy settings (the type WebproxyFactory returns).
package com.mathworks.webproxy;

public class ProxyConfiguration {
    ProxyConfiguration() {
    }
}

/* Stand-in for the desktop host's proxy-aware URL: delegates to java.net.URL (the JVM's proxy settings). */
package com.mathworks.net.url;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URLConnection;

public class URL {
    private final java.net.URL fUrl;

    public URL(String spec) throws MalformedURLException {
        fUrl = new java.net.URL(spec);
    }

    public URLConnection openConnection() throws IOException {
        return fUrl.openConnection();
    }
}

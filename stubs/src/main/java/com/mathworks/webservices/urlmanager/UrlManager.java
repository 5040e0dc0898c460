/* Stand-in for the desktop host's web-service URL keys (only the key the plug-in uses). */
package com.mathworks.webservices.urlmanager;

public final class UrlManager {
    public static final String MATHWORKS_DOT_COM = "MATHWORKS_DOT_COM";
}

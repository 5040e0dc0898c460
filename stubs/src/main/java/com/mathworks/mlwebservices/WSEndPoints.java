// Stand-in for the desktop's web-service endpoint registry (WSEndPoints). Endpoints come from
// system properties and default to this machine: the storage service is a local store folder.
package com.mathworks.mlwebservices;

import java.io.File;

public final class WSEndPoints {
    private WSEndPoints() {
    }

    /**
     * The storage service endpoint: the property com.mathworks.storage.gds.Endpoint, else the
     * folder gds-store in the temporary directory, as a file: URL.
     */
    public static String getGDSEndPoint() {
        return System.getProperty("com.mathworks.storage.gds.Endpoint",
                new File(System.getProperty("java.io.tmpdir"), "gds-store").toURI().toString());
    }

    /** The base URL for the key: the property endpoint.&lt;key&gt;, else this machine's web server. */
    public static String getEndPointByKey(String key) {
        return System.getProperty("endpoint." + key, "http://localhost");
    }
}

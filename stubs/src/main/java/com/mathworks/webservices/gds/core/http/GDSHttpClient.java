// Stand-in for the storage service's HTTP transport (GDSHttpClient). The stand-in service works on
// a local store folder, so there is no socket; the settings are ignored.
package com.mathworks.webservices.gds.core.http;

import com.mathworks.webservices.client.core.ClientConfiguration;

public class GDSHttpClient {
    public GDSHttpClient(ClientConfiguration configuration, int sendBufferBytes, int receiveBufferBytes) {
    }
}

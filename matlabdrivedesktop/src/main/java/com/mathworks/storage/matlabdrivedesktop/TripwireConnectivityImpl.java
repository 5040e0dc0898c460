package com.mathworks.storage.matlabdrivedesktop;

import com.mathworks.mlwebservices.WSEndPoints;
import com.mathworks.net.url.URL;
import com.mathworks.webservices.urlmanager.UrlManager;

import java.net.HttpURLConnection;

/**
 * TripwireConnectivityImpl concrete implementation to test Internet connectivity.
 */
public class TripwireConnectivityImpl implements TripwireConnectivity {
    /**
     * Returns whether offline message has to be displayed in Tripwire dialog.
     *
     * @return a boolean status
     */
    @Override
    public boolean isOffline() {
        // Check for offline connectivity
        String endPointURLStr = WSEndPoints.getEndPointByKey( UrlManager.MATHWORKS_DOT_COM );

        HttpURLConnection conn = null;
        boolean isConnected = false;
        // Any exception from building the URL or connecting counts as offline, so a bad endpoint
        // string is also reported as offline.
        try {
            URL endPointURL = new URL(endPointURLStr);
            conn = (HttpURLConnection) endPointURL.openConnection();
            // Only the connect phase is bounded, at 5000 ms (5 seconds).
            conn.setConnectTimeout(5000);
            conn.connect();
            isConnected = true;
        } catch (Exception e) {
            // connection failed
            return true;
        } finally {
            // isConnected is true only after connect() returned, so a failed attempt skips
            // disconnect.
            if (conn != null && isConnected) {
                conn.disconnect();
            }
        }
        return false;
    }

}

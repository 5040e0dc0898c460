/* Stand-in for the desktop host's address-bar plug-in interface. */
package com.mathworks.addressbar_api;

import java.net.URL;
import java.nio.file.Path;

public interface AddressBarAPI {
    Path getLocation();

    String getDisplayName();

    String getId();

    URL getIcon();

    boolean hasIcon();

    boolean useIconForSubFolders();

    boolean isEnabled();
}

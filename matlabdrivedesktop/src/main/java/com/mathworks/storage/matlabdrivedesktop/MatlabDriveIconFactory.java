/*
 * Resolves the package's icon and screenshot images to classpath URLs once, when the class
 * initializes, and hands them out through package-private static getters. The toolbar, folder and
 * menu getters all return the same folder icon, which MatlabDriveFileInfoProvider wraps in an
 * ImageIcon for the Current Folder browser.
 */
package com.mathworks.storage.matlabdrivedesktop;

import java.net.URL;

class MatlabDriveIconFactory {
    /**
     * Each path is resolved relative to this class's package directory, so an image must sit in
     * that package's resources subfolder. Class.getResource yields null for an image that is
     * absent, and the getter then returns that null.
     */
    private static final URL MATLABDRIVE_ICON_URL = MatlabDriveIconFactory.class.getResource("resources/folder16x16.png");

    private static final URL MLDRIVE_CLOUD_ICON_URL = MatlabDriveIconFactory.class.getResource("resources/mldrivecloud.png");

    private static final URL SHARING_MANAGE = MatlabDriveIconFactory.class.getResource("resources/manage.png");
    private static final URL SHARING_LINK = MatlabDriveIconFactory.class.getResource("resources/link.png");

    private static final URL TRIPWIRE_ICON_URL = MatlabDriveIconFactory.class.getResource("resources/tripwire16x16.png");
    private static final URL TRIPWIRE_SCREENSHOT_URL = MatlabDriveIconFactory.class.getResource("resources/tripwire_screenshot.png");

    private static final URL SHARED_URL = MatlabDriveIconFactory.class.getResource("resources/shared.png");

    static URL getToolbarIcon() {
        return MATLABDRIVE_ICON_URL;
    }

    static URL getFolderIcon() {
        return MATLABDRIVE_ICON_URL;
    }

    static URL getMenuIcon() {
        return MATLABDRIVE_ICON_URL;
    }

    static URL getSharingManage() { return SHARING_MANAGE; }

    static URL getSharingLink() { return SHARING_LINK; }

    static URL getTripwireIcon() {
        return TRIPWIRE_ICON_URL;
    }

    static URL getMLDriveCloudIcon() { return MLDRIVE_CLOUD_ICON_URL; }

    static URL getTripwireScreenshotUrl() { return TRIPWIRE_SCREENSHOT_URL; }

    static URL getSharedIcon() { return SHARED_URL; }
}

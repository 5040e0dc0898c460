/*
 * Opens a MATLAB window for sharing a file or folder inside MATLAB Drive. The nested enum gives
 * each menu entry its control string, label and icon. When clicked, the action takes the sharing
 * base URL, checks connectivity and, if online, appends the entry's URL-encoded path relative to
 * the Drive root; if offline, it sends the control "offline" instead. It then calls a MATLAB
 * function with the URL, control and certificate, and ignores the completion result.
 */
package com.mathworks.storage.matlabdrivedesktop;

import com.mathworks.jmi.CompletionObserver;
import com.mathworks.matlab.api.explorer.FileSystemEntry;
import com.mathworks.mlwidgets.explorer.util.MatlabUtils;
import com.mathworks.mwswing.MJAbstractAction;
import com.mathworks.util.PlatformInfo;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;

/**
 * Represent an action for viewing the share dialog for a MATLAB Drive folder
 * or file.
 */
class ViewShareDialogAction extends MJAbstractAction {
    /**
     * Each constant's control string is both the value sent to the sharing window and the resource
     * key for its label, so "manage" names the request and its localized text.
     */
    enum SharingControlType {
        MANAGE("manage",new ImageIcon(MatlabDriveIconFactory.getSharingManage())),
        LINKS("links",new ImageIcon(MatlabDriveIconFactory.getSharingLink()));

        private final String fControl;
        private final ImageIcon fImageIcon;

        SharingControlType(String control, ImageIcon imageIcon){
            fControl = control;
            fImageIcon = imageIcon;
        }

        /**
         * Gets the sharing control.
         * @return fControl
         */
        public String getControl(){ return fControl;}

        /**
         * Gets the label.
         * @return the localized label for the sharing control
         */
        public String getLabel() { return LABELS.getString(fControl); }

        /**
         * Gets the imageicon.
         * @return fImageIcon
         */
        public ImageIcon getImageIcon() { return fImageIcon;}
    }

    /**
     * The enum's getLabel also reads labels from this bundle.
     */
    private static final ResourceBundle LABELS = ResourceBundle.getBundle("com.mathworks.storage.matlabdrivedesktop.resources.RES_labels");

    private final MatlabDriveAccess fMatlabDriveAccess;
    private final SharingControlType fControlType;
    private final FileSystemEntry fEntry;

    /**
     * Construct an instance of {@code ViewShareDialogAction} with a given
     * MatlabDriveAccess instance, sharing control type and file system entry.
     *
     * @param matlabDriveAccess
     * @param controlType
     * @param entry
     */
    ViewShareDialogAction(MatlabDriveAccess matlabDriveAccess, SharingControlType controlType, FileSystemEntry entry) {
        // Label and icon come from the control type, so one class serves both the MANAGE and LINKS
        // entries.
        super(controlType.getLabel(), controlType.getImageIcon());
        fMatlabDriveAccess = matlabDriveAccess;
        fControlType = controlType;
        fEntry = entry;
    }

    /**
     * Both paths are canonicalized before relativize, so ".." or linked folders resolve to real
     * locations. For root "/drive" and entry "/drive/a b/c.m", the relative path is "a b/c.m".
     * URLEncoder gives "a+b%2Fc.m", and the "+" replacement makes it "a%20b%2Fc.m". An IOException
     * here reaches the catch in actionPerformed, which returns without opening the window.
     */
    private String getRelativePath() throws IOException {
        Path matlabDrivePath = Paths.get((new File(fMatlabDriveAccess.getMATLABDrivePath())).getCanonicalPath());
        Path filePath = Paths.get((new File(fEntry.toString())).getCanonicalPath());

        String relativePath = matlabDrivePath.relativize(filePath).toString();
        // Backslashes become forward slashes before encoding, so Windows and other platforms send
        // the same path form.
        if (PlatformInfo.isWindows()) {
            relativePath = relativePath.replace("\\", "/");
        }

        return URLEncoder.encode(relativePath, "UTF-8").replace("+", "%20");
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        URI baseUrl = fMatlabDriveAccess.getSharingBaseUrl();
        String control;

        control = fControlType.getControl();

        // With an empty URL path, the click does nothing.
        if (!baseUrl.getPath().isEmpty()) {
            // Get the name of the file or dir to share.
            try {
                // A new checker runs on every click and tries a connection with a five-second
                // timeout on the thread running actionPerformed.
                TripwireConnectivity connectivityChecker = new TripwireConnectivityImpl();
                if (!connectivityChecker.isOffline()) {
                    // The path is appended as an extra query parameter, so "...?x=1" becomes
                    // "...?x=1&path=a%20b%2Fc.m".
                    String modifiedUrl = baseUrl.toString().concat("&path=").concat(getRelativePath());
                    baseUrl = new URI(modifiedUrl);
                } else {
                    // When offline, the window still opens, but with the unmodified URL and the
                    // control set to "offline".
                    control = "offline";
                }
            } catch (Exception e) {
                // do nothing
                return;
            }
            String cert = fMatlabDriveAccess.getSelfSignedCertAsString();
            CompletionObserver observer = new Completer();
            // Zero outputs are requested, and the observer's completed method is empty, so errors
            // on the MATLAB side are not reported here.
            MatlabUtils.getMatlab().feval("matlab.internal.storage.openSharingWindow", new Object[]{baseUrl, control, cert}, 0, observer);
        }
    }

    private static class Completer implements CompletionObserver {
        public void completed(int error, Object message) {
        }
    }
}

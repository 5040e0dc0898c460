package com.mathworks.storage.matlabdrivedesktop;

import com.mathworks.jmi.CompletionObserver;
import com.mathworks.mlwidgets.explorer.util.MatlabUtils;
import com.mathworks.mwswing.MJAbstractAction;

import java.awt.event.ActionEvent;
import java.net.URI;

/**
 * Represent an action for launching the Recently Updated Files UI
  */
class ViewRecentlyUpdatedFilesAction extends MJAbstractAction {
    private final MatlabDriveAccess fMatlabDriveAccess;

    /**
     * Construct an instance of {@code ViewRecentlyUpdatedFilesAction} with a given
     * label and MatlabDriveAccess instance.
     *
     * @param label
     * @param matlabDriveAccess
     */
    ViewRecentlyUpdatedFilesAction(String label, MatlabDriveAccess matlabDriveAccess) {
        super(label);
        fMatlabDriveAccess = matlabDriveAccess;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        URI baseUrl = fMatlabDriveAccess.getRecentlyChangedFilesBaseUrl();
        String cert = fMatlabDriveAccess.getSelfSignedCertAsString();
        // The completer ignores both the error code and the message, so failures in the MATLAB
        // function go unreported here.
        CompletionObserver observer = new Completer();
        // The base URL and certificate are the only arguments passed to the MATLAB function.
        MatlabUtils.getMatlab().feval("matlab.internal.storage.openRecentActivityWindow", new Object[]{baseUrl, cert}, 0, observer);
    }

    private static class Completer implements CompletionObserver {
        public void completed(int error, Object message) {
        }
    }
}

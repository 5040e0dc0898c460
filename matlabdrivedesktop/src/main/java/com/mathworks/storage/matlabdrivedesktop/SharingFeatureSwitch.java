/*
 * Turns on the sharing menu when the native sharing integration check reports enabled.
 */
package com.mathworks.storage.matlabdrivedesktop;

public class SharingFeatureSwitch implements FeatureSwitch{
    @Override
    public boolean isExplorerIntegrationEnabled() {
        return new NativeMatlabDriveAccess().isSharingIntegrationEnabled();
    }
}

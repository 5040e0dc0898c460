/*
 * Turns on the explorer integration when the native MATLAB Drive enabled check reports true.
 */
package com.mathworks.storage.matlabdrivedesktop;

public final class SettingsFeatureSwitch implements FeatureSwitch {

    @Override
    public boolean isExplorerIntegrationEnabled() {
        return new NativeMatlabDriveAccess().isMATLABDriveEnabled();
    }
}

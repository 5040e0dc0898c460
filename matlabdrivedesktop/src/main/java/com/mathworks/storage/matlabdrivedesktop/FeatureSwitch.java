/*
 * Reports whether the explorer integration feature is switched on.
 */
package com.mathworks.storage.matlabdrivedesktop;

public interface FeatureSwitch {
    public boolean isExplorerIntegrationEnabled();
}

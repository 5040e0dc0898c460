/*
 * Presents MATLAB Drive in the address bar as a named location with a toolbar icon. It is enabled
 * only when explorer integration is on, a drive path is known and MATLAB Online is not running.
 * Outside Windows, getLocation resolves the reported path to its canonical form and caches it,
 * recomputing only when the reported path string changes; a lock keeps the raw and canonical
 * values consistent with each other.
 */
package com.mathworks.storage.matlabdrivedesktop;

import com.mathworks.addressbar_api.AddressBarAPI;
import com.mathworks.matlab.api.explorer.MatlabPlatformUtil;
import com.mathworks.util.PlatformInfo;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ResourceBundle;
import java.util.concurrent.locks.ReentrantLock;

import org.jetbrains.annotations.NotNull;

/**
 * MATLAB Drive Integration with the Address Bar.
 */
public class MatlabDriveAddressBarPlugin implements AddressBarAPI {

    private static final ResourceBundle LABELS_NO_TRANSLATE = ResourceBundle.getBundle(
            "com.mathworks.storage.matlabdrivedesktop.resources.RES_labels_notranslation");

    private final MatlabDriveAccess fMatlabDriveAccess;
    private final FeatureSwitch fFeatureSwitch;

    private final ReentrantLock lock = new ReentrantLock();
    /**
     * Both start from the empty path, so a first call that reports "" matches the cache and
     * returns new File("") as a path without canonicalising.
     */
    private String persistedLKGPath = "";
    private File persistedCanonicalLKGPath = new File(persistedLKGPath);

    public MatlabDriveAddressBarPlugin() {
        this(new NativeMatlabDriveAccess(), new SettingsFeatureSwitch());
    }

    public MatlabDriveAddressBarPlugin(final MatlabDriveAccess matlabDriveAccess,
                                       final SettingsFeatureSwitch featureSwitch) {
        fMatlabDriveAccess = matlabDriveAccess;
        fFeatureSwitch = featureSwitch;
    }

    @NotNull
    @Override
    public Path getLocation() {
        // On Windows the reported path is returned as-is, with no canonicalisation or caching.
        if (PlatformInfo.isWindows()) {
            return Paths.get(fMatlabDriveAccess.getMATLABDrivePath());
        } else {
            String currLKGPath = fMatlabDriveAccess.getMATLABDrivePath();
            File returnFile;
            lock.lock();
            try {
                // The cache is keyed on the string: if the reported path changes from A to B, B is
                // canonicalised and stored, and repeated calls with B reuse the stored file.
                if (!currLKGPath.equals(persistedLKGPath)) {
                    returnFile = updatePersistedPaths(currLKGPath);
                } else {
                    returnFile = persistedCanonicalLKGPath;
                }
                
                return returnFile.toPath();
            } finally {
                lock.unlock();
            }
        }
    }

    @NotNull
    @Override
    public String getDisplayName() {
        return LABELS_NO_TRANSLATE.getString("matlabDrive");
    }

    @Override
    public String getId() {
        return "id-matlabdrive-addressbar-plugin";
    }

    @NotNull
    @Override
    public URL getIcon() {
        return MatlabDriveIconFactory.getToolbarIcon();
    }

    @Override
    public boolean hasIcon() {
        return true;
    }

    @Override
    public boolean useIconForSubFolders() {
        return false;
    }

    @Override
    public boolean isEnabled() {
        // Any exception, including one from a null path, counts as disabled instead of propagating
        // to the address bar.
        try {
            return fFeatureSwitch.isExplorerIntegrationEnabled()
                    && !fMatlabDriveAccess.getMATLABDrivePath().isEmpty()
                    && !MatlabPlatformUtil.isMatlabOnline();
        } catch (Exception e) {
            return false;
        }
    }

    private File updatePersistedPaths(final String currLKGPath) {
        persistedLKGPath = currLKGPath;

        try {
            persistedCanonicalLKGPath = new File(persistedLKGPath).getCanonicalFile();
        } catch (IOException e) {
            // If canonicalisation fails, the raw path is cached instead and is not retried until
            // the reported path string changes.
            persistedCanonicalLKGPath = new File(persistedLKGPath);
        }

        return persistedCanonicalLKGPath;
    }
}

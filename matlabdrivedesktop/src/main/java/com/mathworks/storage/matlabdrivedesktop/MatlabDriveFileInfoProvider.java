package com.mathworks.storage.matlabdrivedesktop;

import com.mathworks.matlab.api.explorer.CoreFileDecoration;
import com.mathworks.matlab.api.explorer.FileDecorations;
import com.mathworks.matlab.api.explorer.FileDecorators;
import com.mathworks.matlab.api.explorer.FileInfoProvider;
import com.mathworks.matlab.api.explorer.FileSystemEntry;

import javax.swing.ImageIcon;

/**
 * A File Info Provider implementation for the MATLAB Drive folder in the Current Folder browser.
 *
 */
public final class MatlabDriveFileInfoProvider implements FileInfoProvider {

    /**
     * Both dependencies are fixed at construction. The no-arg constructor wires in the native
     * access and the settings-backed switch.
     */
    private final MatlabDriveAccess fMatlabDriveAccess;
    private final FeatureSwitch fFeatureSwitch;

    /**
     * Constructor to use by default.
     */
    public MatlabDriveFileInfoProvider() {
        this(new NativeMatlabDriveAccess(), new SettingsFeatureSwitch());
    }

    /**
     * Constructor with explicitly provided dependencies.
     *
     * @param matlabDriveAccess access to MATLABDrive
     * @param featureSwitch     switch deciding whether the integration is enabled
     */
    public MatlabDriveFileInfoProvider(MatlabDriveAccess matlabDriveAccess, FeatureSwitch featureSwitch) {
        fMatlabDriveAccess = matlabDriveAccess;
        fFeatureSwitch = featureSwitch;
    }

    /**
     * @param entry the <code>FileSystemEntry</code> selected or browsed to in the Explorer
     * @return true if both the MATLAB Drive Feature is enabled and the provided FileSystemEntry is the MATLAB Drive folder
     */
    @Override
    public boolean isApplicable(FileSystemEntry entry) {
        // The feature switch is checked first, so the drive path is never queried while the
        // integration is off. Only the drive root itself matches, not folders beneath it.
        return fFeatureSwitch.isExplorerIntegrationEnabled() && MatlabDriveUtils.isMatlabDriveFolder(fMatlabDriveAccess, entry);
    }

    /**
     * <p>Sets the appearance of a MATLABDrive item within the MATLAB file browser by giving the MatlabDrive
     * folder its own icon, both closed and open.</p>
     *
     * @param entry       <code>FileSystemEntry</code> for the MATLABDrive folder
     * @param decorators  add decorations to the default <code>FileSystemEntry</code>
     * @param decorations delegation mechanism into the <code>decorations</code>
     */
    @Override
    public void configureDecorations(FileSystemEntry entry, FileDecorators decorators, FileDecorations decorations) {
        // One icon instance serves both the closed and open states, so the drive folder looks the
        // same either way. The entry is not consulted here; this relies on isApplicable limiting
        // the provider to the drive folder.
        ImageIcon icon = new ImageIcon(MatlabDriveIconFactory.getFolderIcon());
        decorators.set(CoreFileDecoration.ICON, icon);
        decorators.set(CoreFileDecoration.OPEN_ICON, icon);
    }
}

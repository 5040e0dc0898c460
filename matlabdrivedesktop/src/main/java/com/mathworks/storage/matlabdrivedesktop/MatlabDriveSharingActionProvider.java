/*
 * Adds a Sharing submenu to the Current Folder context menu for items inside the MATLAB Drive
 * folder. isApplicable turns the whole provider off in MATLAB Online and otherwise defers to the
 * sharing feature switch. configureActions registers one action whose visibility predicate is
 * checked on each right-click: the drive must report a path, the browsed location must lie under
 * it, and the first selected entry must be outside app data. For a single, explicitly selected
 * folder, the submenu holds a Manage item and a Link item, each a ViewShareDialogAction bound to
 * that folder.
 */
package com.mathworks.storage.matlabdrivedesktop;

import com.mathworks.matlab.api.explorer.ActionComponentProvider;
import com.mathworks.matlab.api.explorer.ActionConfiguration;
import com.mathworks.matlab.api.explorer.ActionDefinition;
import com.mathworks.matlab.api.explorer.ActionInput;
import com.mathworks.matlab.api.explorer.ActionProvider;
import com.mathworks.matlab.api.explorer.ActionRegistry;
import com.mathworks.matlab.api.explorer.FileSystemEntry;
import com.mathworks.matlab.api.explorer.MatlabPlatformUtil;
import com.mathworks.matlab.api.explorer.MenuSection;
import com.mathworks.matlab.api.explorer.SelectionMode;
import com.mathworks.mlwidgets.explorer.model.actions.CoreMenuSection;
import com.mathworks.mwswing.MJMenu;
import com.mathworks.util.Predicate;

import java.util.ResourceBundle;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

/**
 * An Action Provider implementation to provide a Sharing menu for changing properties of the selected file
 * and getting links.
 *
 */
public final class MatlabDriveSharingActionProvider implements ActionProvider {
    private static final ResourceBundle LABELS = ResourceBundle.getBundle("com.mathworks.storage.matlabdrivedesktop.resources.RES_labels");
    private static final ResourceBundle LABELS_NO_TRANSLATE = ResourceBundle.getBundle("com.mathworks.storage.matlabdrivedesktop.resources.RES_labels_notranslation");

    private static final MenuSection MLDRIVE_SECTION = CoreMenuSection.MATLAB_DRIVE.getSection();

    private final MatlabDriveAccess fMatlabDriveAccess;
    private final FeatureSwitch fFeatureSwitch;

    /**
     * Constructor to use by default.
     */
    public MatlabDriveSharingActionProvider() {
        // Uses the sharing switch rather than the settings switch, so this menu and the folder
        // icon decoration are gated by different native checks.
        this(new NativeMatlabDriveAccess(), new SharingFeatureSwitch());
    }

    /**
     * Constructor with explicitly provided dependencies.
     *
     * @param matlabDriveAccess access to MATLABDrive
     * @param featureSwitch     switch deciding whether the sharing integration is enabled
     */
    public MatlabDriveSharingActionProvider(MatlabDriveAccess matlabDriveAccess, FeatureSwitch featureSwitch) {
        fMatlabDriveAccess = matlabDriveAccess;
        fFeatureSwitch = featureSwitch;
    }

    @Override
    public boolean isApplicable(FileSystemEntry entry) {
        // This check runs first, so MATLAB Online never gets the menu, whatever the switch
        // reports.
        if (MatlabPlatformUtil.isMatlabOnline()) {
            return false;
        }
        return fFeatureSwitch.isExplorerIntegrationEnabled();
    }

    /**
     * For example, a selection under a .MATLABDriveAppData/cache folder is vetoed, while one under
     * a .matlabdriveappdata folder is not.
     */
    private boolean isVetoedContent(FileSystemEntry selected) {
        // case-sensitive match anywhere in the path
        return selected.getLocation().toString().contains(".MATLABDriveAppData");
    }

    /**
     * Tests the folder being browsed, not the selection. The prefix comparison on Path means the
     * drive root itself also counts as within the drive.
     */
    private boolean isWithinMatlabDrive(ActionInput input) {
        FileSystemEntry location = input.getLocation();
        return MatlabDriveUtils.isUnderMatlabDriveFolder(fMatlabDriveAccess, location);
    }

    private static void addMenuItem(JMenu menu, String name, Action action) {
        JMenuItem menuItem = new JMenuItem(action);
        menuItem.setName(name);
        menu.add(menuItem);
    }

    @Override
    public void configureActions(ActionRegistry registry) {
        ActionDefinition sharingActionDefinition = new ActionDefinition("sharing", MLDRIVE_SECTION, LABELS.getString("sharing"));
        Predicate<ActionInput> visibleOnContextMenu = new Predicate<ActionInput>() {
            @Override
            public boolean accept(ActionInput actionInput) {
                // isMatlabDriveRunning does its own native path lookup and short-circuits the path
                // comparison when no drive path exists. Only the first selected entry is checked
                // against app data.
                return fMatlabDriveAccess.isMatlabDriveRunning()
                        && isWithinMatlabDrive(actionInput)
                        && !isVetoedContent(actionInput.getSelection().get(0));
            }
        };

        ActionConfiguration actionConfig = registry.defineAction(sharingActionDefinition);
        actionConfig.setVisibleOnContextMenu(visibleOnContextMenu);
        // The submenu is built only for an explicit single-folder selection, so get(0) below is
        // the one chosen folder.
        actionConfig.setMenuComponentProvider(SelectionMode.EXPLICIT_SINGLE_FOLDER_SELECTION, new ActionComponentProvider() {
            @Override
            public JComponent getComponent(ActionInput actionInput) {
                // A new menu and new actions are built on each request, with both actions bound to
                // the entry currently selected.
                MJMenu menu = new MJMenu(LABELS.getString("sharing"));
                menu.setName("sharing");

                FileSystemEntry selected = actionInput.getSelection().get(0);
                ViewShareDialogAction manageAction = new ViewShareDialogAction(fMatlabDriveAccess, ViewShareDialogAction.SharingControlType.MANAGE, selected);
                ViewShareDialogAction linkAction = new ViewShareDialogAction(fMatlabDriveAccess, ViewShareDialogAction.SharingControlType.LINKS, selected);

                addMenuItem(menu, "manage", manageAction);
                addMenuItem(menu, "link", linkAction);

                return menu;
            }
        });
    }
}

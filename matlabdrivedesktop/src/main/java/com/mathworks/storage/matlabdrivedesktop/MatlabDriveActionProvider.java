/*
 * Registers explorer actions for MATLAB Drive. One is a tripwire action whose click is handed to a
 * TripwireHandler. The other is a context submenu of web actions, shown only for entries under a
 * running MATLAB Drive. The drive access, feature switch and tripwire access are injected, with
 * native and settings-based defaults, and a single TripwireHandler built in the constructor serves
 * every click. Whatever the feature switch says, configureActions also arranges for
 * TripwireEnabler to run once, on the explorer's first "ancestor" property change.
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
import com.mathworks.matlab.api.explorer.Status;
import com.mathworks.matlab.api.explorer.StatusRunnable;
import com.mathworks.mde.explorer.Explorer;
import com.mathworks.mlwidgets.explorer.model.actions.CoreMenuSection;
import com.mathworks.mwswing.MJMenu;
import com.mathworks.storage.mldrivetripwireaccess.MLDriveTripwireAccess;
import com.mathworks.storage.mldrivetripwireaccess.NativeMLDriveTripwireAccess;
import com.mathworks.util.IconUtils;
import com.mathworks.util.Predicate;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ResourceBundle;

import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

/**
 * Defines actions for FileSystemEntries under MATLAB Drive
 * 1) Tripwire access to MATLAB Drive
 * 2) Create a sub menu on the right click context menu that allows visiting files on the web
 */

public final class MatlabDriveActionProvider implements ActionProvider {
    /**
     * LABELS holds translated text; LABELS_NO_TRANSLATE holds names such as "matlabDrive" that are
     * shown untranslated.
     */
    private static final ResourceBundle LABELS = ResourceBundle.getBundle("com.mathworks.storage.matlabdrivedesktop.resources.RES_labels");
    private static final ResourceBundle LABELS_NO_TRANSLATE = ResourceBundle.getBundle("com.mathworks.storage.matlabdrivedesktop.resources.RES_labels_notranslation");

    private static final MenuSection MLDRIVE_SECTION = CoreMenuSection.MATLAB_DRIVE.getSection();

    private final MatlabDriveAccess fMatlabDriveAccess;
    private final FeatureSwitch fFeatureSwitch;
    private final MLDriveTripwireAccess fTripwireAccess;
    private final TripwireHandler fTripwireHandler;

    /**
     * Uses the native drive and tripwire access and the settings-based feature switch.
     */
    public MatlabDriveActionProvider() {
        this(new NativeMatlabDriveAccess(), new SettingsFeatureSwitch(),new NativeMLDriveTripwireAccess());
    }

    public MatlabDriveActionProvider(final MatlabDriveAccess matlabDriveAccess, final FeatureSwitch featureSwitch,
                                     final MLDriveTripwireAccess tripwireAccess) {
        fMatlabDriveAccess = matlabDriveAccess;
        fFeatureSwitch = featureSwitch;
        fTripwireAccess = tripwireAccess;
        // The handler is built once here and shares the same access objects, so every click goes
        // through one handler.
        fTripwireHandler = new TripwireHandler(fMatlabDriveAccess,fTripwireAccess);
    }

    /**
     * Report on whether provider is applicable or not
     * @param _fileSystemEntry (not used)
     * @return false in MATLAB Online, otherwise whether explorer integration is enabled
     */
    @Override
    public boolean isApplicable(final FileSystemEntry _fileSystemEntry) {
        // The online check comes first, so the feature switch is never consulted in MATLAB Online.
        if(MatlabPlatformUtil.isMatlabOnline()) {
            return false;
        }

        return fFeatureSwitch.isExplorerIntegrationEnabled();
    }

    /**
     * Supports the contextOperation menu when inside MATLAB Drive folders
     */
    private boolean isUnderMatlabDrive(final ActionInput actionInput) {
        // determine which FileSystemEntry to check against: Selected item if only 1 is selected, otherwise use current location
        final FileSystemEntry[] selections = actionInput.getSelectionArray();
        // Exactly one selected entry is checked itself; with zero or two or more selected, the
        // current folder is checked instead.
        final FileSystemEntry entry = (selections.length == 1) ? selections[0] : actionInput.getLocation();

        return MatlabDriveUtils.isUnderMatlabDriveFolder(fMatlabDriveAccess, entry);
    }

    private static void addMenuItem(JMenu menu, String name, Action action) {
        JMenuItem menuItem = new JMenuItem(action);
        menuItem.setName(name);
        menu.add(menuItem);
    }

    private StatusRunnable<ActionInput> tripwireOnClick() {
        return new StatusRunnable<ActionInput>() {
            @Override
            public Status run(ActionInput actionInput) {
                fTripwireHandler.handleClick();
                // Reports COMPLETED whatever the handler does.
                return Status.COMPLETED;
            }
        };
    }

    @Override
    public void configureActions(ActionRegistry actionRegistry) {
        // The listener removes itself on the first "ancestor" event, so TripwireEnabler.enable
        // runs only once; other property names are ignored.
        PropertyChangeListener tripwireEnabler = new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                if ("ancestor".equals(evt.getPropertyName())) {
                    TripwireEnabler.enable(fTripwireAccess);
                    Explorer.getInstance().removePropertyChangeListener(this);
                }
            }
        };
        // Registered before the feature switch is checked, so tripwire enabling happens even when
        // explorer integration is off.
        Explorer.getInstance().addPropertyChangeListener(tripwireEnabler);

        // Setup the Tripwire action
        if (fFeatureSwitch.isExplorerIntegrationEnabled()) {
            // The null second argument gives this action no menu section, unlike the submenu
            // defined below with MLDRIVE_SECTION; its icon is scaled for DPI.
            final ActionDefinition tripwireDef = new ActionDefinition("cdToMatlabDrive", null, LABELS.getString("tripwire"),
                    IconUtils.scaleForDPI(new ImageIcon(MatlabDriveIconFactory.getTripwireIcon())));
            final ActionConfiguration conf = actionRegistry.defineAction(tripwireDef);

            // We always want this enabled
            conf.setEnabled(new Predicate<ActionInput>() {
                @Override
                public boolean accept(ActionInput actionInput) {
                    return true;
                }
            });

            // onClick operation
            conf.setCode(SelectionMode.NOT_SELECTION_SENSITIVE, tripwireOnClick());

            // Setup a menu for interacting with items on the web
            final ActionDefinition menuDef = new ActionDefinition("matlabDrive", MLDRIVE_SECTION, LABELS_NO_TRANSLATE.getString("matlabDrive"));
            // && checks that Drive is running first, so the folder lookup is skipped when it is
            // not.
            final Predicate<ActionInput> isUnderMatlabDrive = new Predicate<ActionInput>() {
                @Override
                public boolean accept(final ActionInput actionInput) {
                    return fMatlabDriveAccess.isMatlabDriveRunning() && isUnderMatlabDrive(actionInput);
                }
            };
            final ActionConfiguration menuConf = actionRegistry.defineAction(menuDef);
            menuConf.setVisibleOnContextMenu(isUnderMatlabDrive);
            // A new submenu with new action objects is built on each request, so labels and access
            // state are read when the menu is shown.
            menuConf.setMenuComponentProvider(SelectionMode.MULTIPLE_SELECTION_OR_CURRENT_LOCATION, new ActionComponentProvider() {
                @Override
                public JComponent getComponent(ActionInput actionInput) {
                    final JMenu menu = new MJMenu(LABELS_NO_TRANSLATE.getString("matlabDrive"));
                    menu.setName("matlabDrive");
                    menu.setIcon(new ImageIcon(MatlabDriveIconFactory.getMenuIcon()));

                    addMenuItem(menu, "viewMatlabDriveOnWeb", new ViewMatlabDriveOnWebAction(LABELS.getString("viewMatlabDriveOnWeb"), fMatlabDriveAccess));
                    addMenuItem(menu, "viewRecentlyUpdatedFiles", new ViewRecentlyUpdatedFilesAction(LABELS.getString("viewRecentlyUpdatedFiles"), fMatlabDriveAccess));
                    return menu;
                }
            });
        }
    }
}

/*
 * Checks the drive folder's decorations. With the connector running and signed in to an existing
 * drive folder, the drive folder gets the drive icon, and the address-bar entry is enabled and
 * moves the browser there. With the drive-enabled file set to false, both the entry and the icon
 * are off. The icon is recognised by comparing an ImageIcon's description with the string form of
 * the drive folder icon.
 */
package com.mathworks.storage.matlabdrivedesktop;

import static com.mathworks.storage.matlabdrivedesktop.DesktopFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mathworks.mde.explorer.Explorer;

import java.io.File;
import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The drive folder's icon and the address-bar entry. */
public class DriveFolderDecorationTest {
    private static final String ADDRESS_BAR_ENTRY = "id-matlabdrive-addressbar-plugin";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        DesktopFixture.setUp(tmp);
        installed("2.0");
        running();
        signedIn(drive);
        drive.mkdirs();
        browse(machine);
    }

    @Test
    public void driveFolderHasTheIconAndTheAddressBarEntryGoesThere() throws Exception {
        assertTrue(isDriveIcon(drive));
        assertFalse(isDriveIcon(installation));
        AbstractButton entry = (AbstractButton) find(Explorer.getInstance(), ADDRESS_BAR_ENTRY);
        assertTrue(entry.isEnabled());
        onEdt(entry::doClick);
        // The canonical form is used, so the comparison holds even if the temporary path contains
        // links.
        waitFor(() -> drive.getCanonicalFile().equals(Explorer.getInstance().getCurrentFolder()), "the drive folder");
    }

    @Test
    public void featureSwitchOffDisablesTheAddressBarEntryAndTheIcon() throws Exception {
        // The feature switch is written after setUp, and the browser is refreshed by browsing
        // again.
        write(user, "drive-enabled", "false");
        browse(machine);
        assertFalse(find(Explorer.getInstance(), ADDRESS_BAR_ENTRY).isEnabled());
        assertFalse(isDriveIcon(drive));
    }

    /**
     * True only for an ImageIcon whose description equals the drive folder icon's toString; any
     * other kind of icon counts as not the drive icon.
     */
    private static boolean isDriveIcon(File folder) {
        Icon icon = Explorer.getInstance().getIcon(new Explorer.Entry(folder));
        return icon instanceof ImageIcon && MatlabDriveIconFactory.getFolderIcon().toString().equals(((ImageIcon) icon).getDescription());
    }
}

/*
 * Checks the drive and sharing submenus of the file browser's context menu. The fixture is set up
 * with a version 2.0 connector that is running and signed in to the drive folder, and the user
 * root holds a certificate file. Menus are built on the event thread for chosen selections, items
 * are found by component name and clicked, and each result is read either from a file in the user
 * root or from the last call recorded by MatlabUtils.getMatlab().
 */
package com.mathworks.storage.matlabdrivedesktop;

import static com.mathworks.storage.matlabdrivedesktop.DesktopFixture.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.mathworks.jmi.Matlab;
import com.mathworks.matlab.api.explorer.FileSystemEntry;
import com.mathworks.mde.explorer.Explorer;
import com.mathworks.mlwidgets.explorer.util.MatlabUtils;

import java.io.File;
import java.net.URI;
import java.util.List;
import javax.swing.JPopupMenu;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The drive and sharing submenus of the file browser's context menu. */
public class ContextMenuTest {
    /**
     * Every expected web address in these tests starts with this base.
     */
    private static final String WEB = "https://localhost:31515";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        DesktopFixture.setUp(tmp);
        installed("2.0");
        running();
        signedIn(drive);
        // The certificate text CERT is expected as the last argument of every recorded call.
        write(user, "cert.pem", "CERT");
    }

    @Test
    public void driveSubmenuOnlyUnderTheDriveFolderAndItsItemsCallTheHost() throws Exception {
        File other = new File(machine, "Other");
        other.mkdirs();
        drive.mkdirs();
        // Other lies outside the drive folder, so its menu has no drive submenu.
        assertNull(find(menu(other), "matlabDrive"));
        assertNotNull(find(menu(drive), "matlabDrive"));
        // The drive folder itself gets the drive submenu but no sharing submenu.
        assertNull(find(menu(drive), "sharing"));

        // With the drive folder current, the menu for an empty selection still carries the drive
        // submenu.
        browse(drive);
        JPopupMenu menu = menu();
        click(find(menu, "matlabDrive"), "viewMatlabDriveOnWeb");
        // The opened address is read back from the web-opened file in the user root.
        assertEquals(WEB + "/drive", read(user, "web-opened"));
        click(find(menu, "matlabDrive"), "viewRecentlyUpdatedFiles");
        // The recent-files item instead records a call with the recent-activity address and the
        // certificate.
        assertCall("matlab.internal.storage.openRecentActivityWindow", URI.create(WEB + "/recent"), "CERT");
    }

    @Test
    public void sharingSubmenuOpensTheSharingWindowForTheRelativePathOrOffline() throws Exception {
        File parent = new File(drive, "a b");
        File folder = new File(parent, "c+d");
        folder.mkdirs();
        browse(parent);
        // With the endpoint reachable, the sharing items pass the folder's path relative to the
        // drive folder, percent-encoded: "a b/c+d" becomes a%20b%2Fc%2Bd.
        web(true);
        JPopupMenu menu = menu(folder);
        URI withPath = URI.create(WEB + "/sharing?client=desktop&path=a%20b%2Fc%2Bd");
        click(find(menu, "sharing"), "manage");
        assertCall("matlab.internal.storage.openSharingWindow", withPath, "manage", "CERT");
        click(find(menu, "sharing"), "link");
        assertCall("matlab.internal.storage.openSharingWindow", withPath, "links", "CERT");
        // With the endpoint unreachable, the same item passes the address without a path, and
        // offline as the mode.
        web(false);
        click(find(menu, "sharing"), "manage");
        assertCall("matlab.internal.storage.openSharingWindow", URI.create(WEB + "/sharing?client=desktop"), "offline", "CERT");
    }

    /**
     * Builds the menu on the event thread for the given files; the one-element array carries the
     * result out of the lambda.
     */
    private static JPopupMenu menu(File... selection) throws Exception {
        List<FileSystemEntry> entries = new java.util.ArrayList<>();
        for (File file : selection) {
            entries.add(new Explorer.Entry(file));
        }
        JPopupMenu[] menu = new JPopupMenu[1];
        onEdt(() -> menu[0] = Explorer.getInstance().createContextMenu(entries));
        return menu[0];
    }

    /**
     * Checks only the most recent recorded call: its function name and its exact arguments, in
     * order.
     */
    private static void assertCall(String function, Object... args) {
        List<Matlab.Call> calls = MatlabUtils.getMatlab().getCalls();
        Matlab.Call last = calls.get(calls.size() - 1);
        assertEquals(function, last.getFunction());
        assertArrayEquals(args, last.getArgs());
    }
}

/*
 * Does the desktop host's part for the drive plug-in: sets the connector's roots, creates the
 * plug-in's classes as the host does and shows its file browser in the main window.
 *
 * Usage: DesktopHost [machine-folder] (default ./machine). The folder stands for this
 * machine: archive (the connector archive the host ships), installation and
 * user (the connector's roots) and Drive. On first start the user is signed in to
 * the stand-in connector with Drive as drive folder and the connector is installed and
 * started, so the window shows the plug-in at work: the tripwire button, the address-bar entry,
 * the drive folder's icon and, inside the drive, the context menus.
 */
package desktophost;

import com.mathworks.mde.explorer.Explorer;
import com.mathworks.storage.matlabdrivedesktop.MatlabDriveActionProvider;
import com.mathworks.storage.matlabdrivedesktop.MatlabDriveAddressBarPlugin;
import com.mathworks.storage.matlabdrivedesktop.MatlabDriveFileInfoProvider;
import com.mathworks.storage.matlabdrivedesktop.MatlabDriveSharingActionProvider;
import com.mathworks.storage.mldrivetripwireaccess.DiscoverConnectorResult;
import com.mathworks.storage.mldrivetripwireaccess.NativeMLDriveTripwireAccess;
import com.mathworks.widgets.desk.DTFrame;

import java.io.File;
import java.nio.file.Files;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public final class DesktopHost {
    public static void main(String[] args) throws Exception {
        File machine = new File(args.length > 0 ? args[0] : "machine").getAbsoluteFile();
        File archive = new File(machine, "archive");
        File user = new File(machine, "user");
        NativeMLDriveTripwireAccess.setConnectorArchiveRoot(archive.getPath());
        NativeMLDriveTripwireAccess.setConnectorInstallationRoot(new File(machine, "installation").getPath());
        NativeMLDriveTripwireAccess.setConnectorUserRoot(user.getPath());

        if (archive.mkdirs()) {
            Files.writeString(new File(archive, "connector-version").toPath(), "1.0\n");
            user.mkdirs();
            Files.writeString(new File(user, "drive-folder").toPath(), new File(machine, "Drive").getPath() + "\n");
        }
        NativeMLDriveTripwireAccess connector = new NativeMLDriveTripwireAccess();
        if (connector.isConnectorInstalled() == DiscoverConnectorResult.NOT_FOUND) {
            System.out.println("Installing the connector: " + connector.installAndStartConnector("ADDRESS_BAR"));
        }

        SwingUtilities.invokeAndWait(() -> {
            Explorer explorer = Explorer.getInstance();
            explorer.addActionProvider(new MatlabDriveActionProvider());
            explorer.addActionProvider(new MatlabDriveSharingActionProvider());
            explorer.addFileInfoProvider(new MatlabDriveFileInfoProvider());
            explorer.addAddressBarPlugin(new MatlabDriveAddressBarPlugin());
            explorer.setCurrentFolder(machine);

            DTFrame frame = new DTFrame("Desktop");
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            frame.add(explorer);
            frame.setSize(800, 500);
            frame.setVisible(true);
        });
    }
}

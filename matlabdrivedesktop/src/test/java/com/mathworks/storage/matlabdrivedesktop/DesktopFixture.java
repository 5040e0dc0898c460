/*
 * Shared static setup for the desktop tests. setUp builds a fresh machine folder for each test and
 * points the connector access at its archive, installation and user roots. It also makes the web
 * endpoint unreachable, closes leftover tripwire dialogs and, on first use only, registers the
 * drive providers with the file browser and shows the browser in a frame. The other helpers put
 * the connector into a state by writing small text files under those roots, drive the browser and
 * its dialogs on the event thread, find components by name, and poll for conditions for up to ten
 * seconds. All state is static, so every test calls setUp first.
 */
package com.mathworks.storage.matlabdrivedesktop;

import static org.junit.Assert.assertTrue;

import com.mathworks.mde.explorer.Explorer;
import com.mathworks.storage.mldrivetripwireaccess.NativeMLDriveTripwireAccess;
import com.mathworks.widgets.desk.DTFrame;
import com.sun.net.httpserver.HttpServer;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import org.junit.rules.TemporaryFolder;

/**
 * The host as the tests run it: the plug-in's classes registered in the stand-in file browser,
 * shown in the main window once, and a new machine folder per test holding the connector
 * stand-in's roots (archive with version 2.0, installation, user) and the drive folder.
 */
final class DesktopFixture {
    /**
     * Name of the tripwire toolbar button, used both to show it and to click it.
     */
    static final String TRIPWIRE = "cdToMatlabDrive";
    /** Message texts of the tripwire dialogs opened so far. */
    static final List<String> OPENED = new CopyOnWriteArrayList<>();
    /**
     * Reassigned by each setUp; tests and helpers read them.
     */
    static File machine, installation, user, drive;
    /**
     * Made once and kept for the whole run; only its port is used, to give a reachable endpoint.
     */
    private static HttpServer sWebServer;

    static void setUp(TemporaryFolder tmp) throws Exception {
        machine = tmp.newFolder("machine");
        // installation and user are not created here; they appear only when a helper writes into
        // them.
        File archive = new File(machine, "archive");
        installation = new File(machine, "installation");
        user = new File(machine, "user");
        drive = new File(machine, "Drive");
        // The archive always holds version 2.0, the version that installs and updates end with in
        // the tests.
        write(archive, "connector-version", "2.0");
        NativeMLDriveTripwireAccess.setConnectorArchiveRoot(archive.getPath());
        NativeMLDriveTripwireAccess.setConnectorInstallationRoot(installation.getPath());
        NativeMLDriveTripwireAccess.setConnectorUserRoot(user.getPath());
        // Every test starts with the web endpoint unreachable.
        web(false);
        // Dialog cleanup and first-time registration run on the event thread, as Swing requires.
        onEdt(() -> {
            // Disposes tripwire dialogs an earlier test left open, so that showingDialog finds
            // only this test's dialogs.
            for (Window window : Window.getWindows()) {
                if ("TripwireDialogBox".equals(window.getName())) {
                    window.dispose();
                }
            }
            Explorer explorer = Explorer.getInstance();
            // The browser has a parent only once it is added to the frame below, so the listener,
            // the providers and the frame are set up once per run, not once per test.
            if (explorer.getParent() == null) {
                // Records each tripwire dialog's message text as the dialog opens; the mask admits
                // only window events, so every event here is a WindowEvent.
                Toolkit.getDefaultToolkit().addAWTEventListener(event -> {
                    Window window = ((WindowEvent) event).getWindow();
                    if (event.getID() == WindowEvent.WINDOW_OPENED && "TripwireDialogBox".equals(window.getName())) {
                        OPENED.add(text(window));
                    }
                }, AWTEvent.WINDOW_EVENT_MASK);
                explorer.addActionProvider(new MatlabDriveActionProvider());
                explorer.addActionProvider(new MatlabDriveSharingActionProvider());
                explorer.addFileInfoProvider(new MatlabDriveFileInfoProvider());
                explorer.addAddressBarPlugin(new MatlabDriveAddressBarPlugin());
                DTFrame frame = new DTFrame("Desktop");
                frame.add(explorer);
                frame.setSize(700, 500);
                frame.setVisible(true);
            }
            // Runs on every setUp, not only the first.
            explorer.getToolbar().setButtonVisibility(TRIPWIRE, true);
        });
        // Cleared after the event-thread work, so only dialogs opened during this test are
        // counted.
        OPENED.clear();
        // Each test starts with the machine folder current, outside the drive folder.
        browse(machine);
    }

    /** The connector of that version installed from the archive, not running. */
    static void installed(String version) throws IOException {
        // Deleting the user's installation file afterwards undoes this, as a test does to reach
        // the offline state.
        write(installation, "connector-version", version);
        write(user, "installation", installation.getPath());
    }

    static void running() throws IOException {
        // The running marker always holds 2.0, whatever version is installed.
        write(user, "running", "2.0");
    }

    /** The user signed in to the connector, which syncs that drive folder. */
    static void signedIn(File driveFolder) throws IOException {
        // The folder need not exist; one test points it at a missing folder to get the
        // not-configured dialog.
        write(user, "drive-folder", driveFolder.getPath());
    }

    static void write(File dir, String name, String text) throws IOException {
        // Creates the folder first, so a state file can go into a root that does not exist yet.
        dir.mkdirs();
        // Each file holds the text plus a newline, which read trims off.
        Files.writeString(new File(dir, name).toPath(), text + "\n");
    }

    static String read(File dir, String name) throws IOException {
        File file = new File(dir, name);
        // Returns null for a missing file, so tests can check that a file was not written.
        return file.exists() ? Files.readString(file.toPath()).trim() : null;
    }

    /** Points the web endpoint at a loopback server, or at a loopback port nothing listens on. */
    static void web(boolean reachable) throws IOException {
        // Made once on an ephemeral loopback port (port 0) and never stopped.
        if (sWebServer == null) {
            sWebServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            sWebServer.start();
        }
        // Only the system property changes between calls; the server keeps running either way.
        int port = reachable ? sWebServer.getAddress().getPort() : 1;
        System.setProperty("endpoint.MATHWORKS_DOT_COM", "http://127.0.0.1:" + port);
    }

    static void browse(File folder) throws Exception {
        Explorer.getInstance().setCurrentFolder(folder);
        // An empty task run and waited for on the event thread lets the work queued before it by
        // setCurrentFolder finish first.
        onEdt(() -> { });
    }

    static void clickTripwire() throws Exception {
        // Waits only for the click handler to return, not for the work it starts later.
        onEdt(() -> Explorer.getInstance().getToolbar().getButton(TRIPWIRE).doClick());
    }

    /** The tripwire dialog on screen, or null. */
    static Window showingDialog() throws Exception {
        // If several dialogs are showing, the last one in getWindows order is returned.
        Window[] showing = new Window[1];
        onEdt(() -> {
            for (Window window : Window.getWindows()) {
                if ("TripwireDialogBox".equals(window.getName()) && window.isShowing()) {
                    showing[0] = window;
                }
            }
        });
        return showing[0];
    }

    static Window waitForDialog() throws Exception {
        // Two stages: first the listener has recorded an opening, then a dialog is on screen.
        waitFor(() -> OPENED.size() > 0, "a tripwire dialog");
        Window[] dialog = new Window[1];
        waitFor(() -> (dialog[0] = showingDialog()) != null, "a dialog on screen");
        return dialog[0];
    }

    static String text(Component root) {
        // Throws if there is no message label.
        return ((JLabel) find(root, "TripwireMessageArea")).getText();
    }

    static void click(Component root, String name) throws Exception {
        // Throws if no component has that name or if it is not a button; the click itself runs on
        // the event thread.
        AbstractButton button = (AbstractButton) find(root, name);
        onEdt(button::doClick);
    }

    static Component find(Component root, String name) {
        // Depth-first search that returns the first component with the name, the root included.
        if (name.equals(root.getName())) {
            return root;
        }
        // A JMenu's items live in its popup, so they are reached through getMenuComponents;
        // components that are not containers have no children.
        Component[] children = root instanceof javax.swing.JMenu
                ? ((javax.swing.JMenu) root).getMenuComponents()
                : root instanceof Container ? ((Container) root).getComponents() : new Component[0];
        for (Component child : children) {
            Component found = find(child, name);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static void onEdt(Runnable runnable) throws Exception {
        // Blocks until the task has run; an exception thrown inside the task comes back wrapped in
        // an InvocationTargetException.
        SwingUtilities.invokeAndWait(runnable);
    }

    /**
     * A boolean check that may throw, so waits can call helpers that read files or use the event
     * thread.
     */
    interface Check {
        boolean holds() throws Exception;
    }

    static void waitFor(Check check, String what) throws Exception {
        // Ten seconds in all, with the check retried every 50 ms.
        long end = System.currentTimeMillis() + 10000;
        while (!check.holds()) {
            // Fails with the description once the deadline has passed and the check still fails.
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(50);
            // Lets queued event-thread work run before the next check.
            onEdt(() -> { });
        }
    }
}

/*
 * Clicks the tripwire toolbar button in connector states built from the fixture's files and checks
 * what follows. The expected outcome is one of these: the browser moves to the drive folder; the
 * connector is started, installed or updated; or a dialog opens whose text matches an entry of the
 * labels bundle. Two tests build a TripwireHandler directly with a connector whose every call
 * throws, to check that a failed update or start still lets a later click begin a new action.
 * Another covers the open dialog with a red window and uses a Robot to see that a second click
 * raises the dialog rather than opening another one.
 */
package com.mathworks.storage.matlabdrivedesktop;

import static com.mathworks.storage.matlabdrivedesktop.DesktopFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.mathworks.mde.explorer.Explorer;
import com.mathworks.storage.mldrivetripwireaccess.MLDriveTripwireAccess;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicInteger;
import javax.swing.JWindow;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** A click on the tripwire button runs the action the connector's state calls for. */
public class TripwireButtonTest {
    /**
     * Dialog texts are compared with entries of this bundle by key, not with literal strings.
     */
    private static final ResourceBundle LABELS = ResourceBundle.getBundle("com.mathworks.storage.matlabdrivedesktop.resources.RES_labels");

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        DesktopFixture.setUp(tmp);
    }

    @Test
    public void runningConnectorGoesToTheDriveFolder() throws Exception {
        installed("2.0");
        running();
        signedIn(drive);
        drive.mkdirs();
        // Running and signed in to an existing folder: the click moves the browser with no dialog.
        clickTripwire();
        waitFor(() -> drive.equals(Explorer.getInstance().getCurrentFolder()), "the drive folder");
    }

    @Test
    public void stoppedConnectorIsStartedThenGoesToTheDriveFolder() throws Exception {
        installed("2.0");
        signedIn(drive);
        // With no running file, the click must start the connector; the running file then holds
        // 2.0.
        clickTripwire();
        waitFor(() -> drive.equals(Explorer.getInstance().getCurrentFolder()), "the drive folder");
        assertEquals("2.0", read(user, "running"));
    }

    @Test
    public void statesWithoutAReachableDriveFolderOpenTheirDialog() throws Exception {
        installed("2.0");
        running();
        // A drive folder that does not exist gives the not-configured dialog.
        signedIn(new File(machine, "gone"));
        expectDialog("tripwireNotConfiguredTextV2");
        // With drive-folder and last-drive-folder both deleted, no drive folder is known, and the
        // same dialog follows.
        new File(user, "drive-folder").delete();
        new File(user, "last-drive-folder").delete();
        expectDialog("tripwireNotConfiguredTextV2");
        // Without the installation file, and with the endpoint left unreachable by setUp, the
        // offline dialog opens.
        new File(user, "installation").delete();
        expectDialog("tripwireOfflineText");
    }

    @Test
    public void outdatedConnectorIsUpdatedWhileTheUpdatingDialogShows() throws Exception {
        // Installed at 1.0 while the archive holds 2.0, and not running.
        installed("1.0");
        clickTripwire();
        // The update rewrites the installation's version file and starts the connector.
        waitFor(() -> "2.0".equals(read(installation, "connector-version")) && read(user, "running") != null, "the update");
        waitFor(() -> !OPENED.isEmpty(), "the updating dialog");
        // The first dialog opened during the update is the updating one.
        assertEquals(LABELS.getString("tripwireUpdatingText"), OPENED.get(0));
        waitFor(() -> showingDialog() == null, "the dialog to close");
    }

    @Test
    public void updateThatThrowsStillEndsTheAction() throws Exception {
        MLDriveTripwireAccess failing = failingConnector();
        // The supplier gives an update action whose connector calls all throw.
        TripwireHandler handler = new TripwireHandler(null, failing, () -> new NotRunningUpdateRequiredAction(failing, "ADDRESS_BAR"));
        // Called on the event thread, as the button's click would be.
        onEdt(handler::handleClick);
        // Exactly one updating dialog, and it must close even though the update threw.
        waitFor(() -> OPENED.size() == 1, "the updating dialog");
        waitFor(() -> showingDialog() == null, "the dialog to close");
        // the action has finished: the next click starts a new one
        onEdt(handler::handleClick);
        // A second dialog shows that the handler accepted a new action after the failure.
        waitFor(() -> OPENED.size() == 2, "a new updating dialog");
    }

    @Test
    public void startThatThrowsStillEndsTheAction() throws Exception {
        MLDriveTripwireAccess failing = failingConnector();
        AtomicInteger actions = new AtomicInteger();
        // Counts how many actions the handler asks the supplier for.
        TripwireHandler handler = new TripwireHandler(null, failing, () -> {
            actions.incrementAndGet();
            return new NotRunningAction(null, failing);
        });
        // a click once the failed start has finished starts a new action
        waitFor(() -> {
            onEdt(handler::handleClick);
            return actions.get() == 2;
        }, "a new action");
    }

    @Test
    public void installButtonInstallsAndStartsTheConnectorAndTheDialogCloses() throws Exception {
        // Reachable endpoint and nothing installed: the click opens the install dialog.
        web(true);
        signedIn(drive);
        clickTripwire();
        Window dialog = waitForDialog();
        assertEquals(LABELS.getString("tripwireInstallTextV2"), text(dialog));
        click(dialog, "InstallButton");
        waitFor(() -> showingDialog() == null, "the dialog to close");
        // Installing takes the archive's version 2.0 and starts the connector.
        assertEquals("2.0", read(installation, "connector-version"));
        assertEquals("2.0", read(user, "running"));
        // the action has finished: the next click finds the running connector
        clickTripwire();
        waitFor(() -> drive.equals(Explorer.getInstance().getCurrentFolder()), "the drive folder");
    }

    @Test
    public void secondClickBringsTheOpenDialogToTheFront() throws Exception {
        // In the fixture's default state the first click opens a dialog.
        clickTripwire();
        Window dialog = waitForDialog();
        // The dialog's centre pixel tells whether the cover or the dialog is on top.
        Rectangle bounds = dialog.getBounds();
        Point centre = new Point((int) bounds.getCenterX(), (int) bounds.getCenterY());
        // A borderless red window with the dialog's bounds hides it.
        JWindow cover = new JWindow();
        onEdt(() -> {
            cover.getContentPane().setBackground(Color.RED);
            cover.setBounds(bounds);
            cover.setVisible(true);
        });
        Robot robot = new Robot();
        // Waits until the screen really shows red at the centre before clicking.
        waitFor(() -> Color.RED.equals(robot.getPixelColor(centre.x, centre.y)), "the cover");
        clickTripwire();
        // The second click must raise the dialog above the cover, so the centre pixel stops being
        // red.
        waitFor(() -> !Color.RED.equals(robot.getPixelColor(centre.x, centre.y)), "the dialog in front");
        onEdt(cover::dispose);
        // No new dialog was opened, and the one showing is the same window.
        assertEquals(1, OPENED.size());
        assertSame(dialog, showingDialog());
        // The click runs and is waited for on the event thread, so the dialog is already gone when
        // the next line checks.
        click(dialog, "closeButton");
        assertNull(showingDialog());
    }

    /** A connector whose every call throws. */
    private static MLDriveTripwireAccess failingConnector() {
        // A dynamic proxy routes every method to one handler, so even equals, hashCode and
        // toString throw.
        return (MLDriveTripwireAccess) Proxy.newProxyInstance(TripwireButtonTest.class.getClassLoader(),
                new Class<?>[] {MLDriveTripwireAccess.class}, (proxy, method, args) -> {
                    throw new IllegalStateException("connector program missing");
                });
    }

    private void expectDialog(String key) throws Exception {
        // Cleared so that waitForDialog waits for this click's dialog, not an earlier one.
        OPENED.clear();
        clickTripwire();
        Window dialog = waitForDialog();
        assertEquals(LABELS.getString(key), text(dialog));
        click(dialog, "closeButton");
        waitFor(() -> showingDialog() == null, "the dialog to close");
        assertNotEquals(drive, Explorer.getInstance().getCurrentFolder());
    }
}

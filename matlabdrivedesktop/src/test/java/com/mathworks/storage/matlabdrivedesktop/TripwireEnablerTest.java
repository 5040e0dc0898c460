/*
 * Checks that TripwireEnabler shows the toolbar's tripwire button only once a connector is
 * installed, and that it records the user's setting as "SET" so that a later call leaves the
 * button hidden. setUp rebuilds the fixture in a temporary folder and hides the button on the
 * event thread. The enable helper runs TripwireEnabler and then reads the button's visibility back
 * on the event thread.
 */
package com.mathworks.storage.matlabdrivedesktop;

import static com.mathworks.storage.matlabdrivedesktop.DesktopFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mathworks.mde.explorer.Explorer;
import com.mathworks.storage.mldrivetripwireaccess.NativeMLDriveTripwireAccess;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Whether the tripwire button is shown by default. */
public class TripwireEnablerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        DesktopFixture.setUp(tmp);
        // Hiding the button first means that any visibility seen afterwards can only come from
        // TripwireEnabler.
        onEdt(() -> Explorer.getInstance().getToolbar().setButtonVisibility(TRIPWIRE, false));
    }

    @Test
    public void buttonShownForAnInstalledConnectorOnlyAndDecidedOnce() throws Exception {
        // no licence type, no staff flag, no connector
        assertFalse(enable());
        // While the button stays hidden, no tripwire setting is written for the user.
        assertNull(read(user, "tripwire-setting"));

        installed("1.0");
        assertTrue(enable());
        assertEquals("SET", read(user, "tripwire-setting"));

        // With the setting already "SET", hiding the button again and re-running the enabler must
        // leave it hidden.
        onEdt(() -> Explorer.getInstance().getToolbar().setButtonVisibility(TRIPWIRE, false));
        assertFalse(enable());
    }

    private static boolean enable() throws Exception {
        TripwireEnabler.enable(new NativeMLDriveTripwireAccess());
        // A lambda cannot assign a local variable, so a one-element array carries the result out
        // of onEdt.
        boolean[] visible = new boolean[1];
        onEdt(() -> visible[0] = Explorer.getInstance().getToolbar().getButton(TRIPWIRE).isVisible());
        return visible[0];
    }
}

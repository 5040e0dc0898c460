/*
 * Checks that CommandLineArgs.parse rejects each bad argument set by printing an error line and
 * then the usage text to standard error and returning null, and that it parses a valid set.
 * assertError swaps System.err for an in-memory stream around each parse call and restores it
 * afterwards.
 */
package com.mathworks.storage.gdsmounter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class CommandLineArgsTest
{
    @Test
    public void usageErrorsAreReportedAndYieldNoArguments()
    {
        assertError("Error: -mountPoint is required.", "-sessionId", "s");
        assertError("Error: -loginToken or -sessionId MUST be supplied.", "-mountPoint", "/m");
        assertError("Error: Both -loginToken or -sessionId have been supplied.",
                    "-sessionId", "s", "-loginToken", "t", "-mountPoint", "/m");
        assertError("Error: Unknown argument: -bogus", "-bogus", "x", "-sessionId", "s", "-mountPoint", "/m");

        final CommandLineArgs args = CommandLineArgs.parse(new String[] {"-loginToken", "t", "-mountPoint", "/m"});
        assertEquals("t", args.getLoginToken());
        assertEquals(new File("/m"), args.getMountPoint());
    }

    private static void assertError(final String message, final String... argv)
    {
        final ByteArrayOutputStream err = new ByteArrayOutputStream();
        final PrintStream saved = System.err;
        System.setErr(new PrintStream(err, true, StandardCharsets.UTF_8));
        try
        {
            assertNull(CommandLineArgs.parse(argv));
        }
        finally
        {
            // Restored in finally, so a failed assertion does not leave later tests writing into
            // the capture buffer.
            System.setErr(saved);
        }
        final String printed = err.toString(StandardCharsets.UTF_8);
        // The error must be followed directly by a line break and the usage text, and the whole
        // output serves as the failure message.
        assertTrue(printed, printed.startsWith(message + System.lineSeparator() + "Usage:"));
    }
}

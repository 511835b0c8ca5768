/*
 * Runs LicenseKeyGenerator's main in a separate JVM inside a fresh folder. The first test counts
 * the OK lines it prints and checks that it writes private.key and public.key there. The second
 * test round-trips a number through encodeKey and decodeKey. It also checks that decodeKey throws
 * an IOException for a character outside its table.
 */
package org.tmatesoft.translator.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.math.BigInteger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tmatesoft.translator.Shell;

public class LicenseKeyGeneratorTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void mainGeneratesSavesReloadsAndPassesItsHundredChecks() throws Exception {
        File dir = temp.newFolder();
        // Uses the running JVM's own java binary and class path, so the child runs the same Java
        // and the same compiled classes.
        String java = new File(System.getProperty("java.home"), "bin/java").getPath();
        String output = Shell.ok(dir, java, "-cp", System.getProperty("java.class.path"),
                LicenseKeyGenerator.class.getName());

        int ok = 0;
        for (String line : output.split("\n")) {
            // Only lines of the exact form "Test #<digits>: <one token> OK" count, and exactly 100
            // are expected.
            if (line.matches("Test #\\d+: \\S+ OK")) {
                ok++;
            }
        }
        assertEquals(output, 100, ok);
        assertTrue(output, output.contains("All tests passed"));
        assertTrue(new File(dir, "private.key").isFile());
        assertTrue(new File(dir, "public.key").isFile());
    }

    @Test
    public void keyTextRoundTripsAndRejectsForeignCharacters() throws Exception {
        BigInteger value = new BigInteger("123456789012345678901234567890");
        assertEquals(value, LicenseKeyGenerator.decodeKey(LicenseKeyGenerator.encodeKey(value)));
        // A fixed expected value catches a change in the character table that a round trip alone
        // would miss.
        assertEquals(BigInteger.valueOf(63), LicenseKeyGenerator.decodeKey("XX"));
        try {
            LicenseKeyGenerator.decodeKey("XX+");
            throw new AssertionError("a character outside the table must reject the key");
        } catch (java.io.IOException expected) {
            assertEquals("Invalid registration key", expected.getMessage());
        }
    }
}

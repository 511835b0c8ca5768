/*
 * Writes key text to temporary files and passes them to LicenseRequest.load. Load must give null
 * for text that is not a key and for the block-shaped key. It must throw LicenseException when the
 * file does not exist.
 */
package org.tmatesoft.translator.license;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LicenseRequestTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Each call creates a new file under the test's temporary folder and writes the text as UTF-8.
     */
    private File keyFile(String text) throws Exception {
        File file = temp.newFile();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    public void textThatIsNoKeyIsRefused() throws Exception {
        assertNull(LicenseRequest.load(keyFile("this is not a registration key\n")));
    }

    @Test
    public void keyWhoseEncryptedBlockNoKnownKeyOpensIsRefused() throws Exception {
        // The text has name and purchase lines, a blank line and one block line, so it passes for
        // a key in layout, yet load must still give null.
        assertNull(LicenseRequest.load(keyFile("Name: Somebody\nPurchase ID: CM-1234\n\n"
                + "XhbuL8pq2CFTnji9PawV@SGVsbG8gd29ybGQhIFRoaXMgaXMgbm90IGEga2V5Lg==\n")));
    }

    @Test
    public void missingKeyFileIsAnError() throws Exception {
        File missing = new File(temp.getRoot(), "missing.key");
        try {
            LicenseRequest.load(missing);
            fail("a missing key file must not load");
        } catch (LicenseException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("does not exist"));
        }
    }
}

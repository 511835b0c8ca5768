/*
 * Drives the client's register, install and unregister commands against a bare Git repository
 * configured as a mirror of a fresh Subversion repository. The first test takes checksums of the
 * repository's files, then feeds register an invalid key file and an empty path. It checks that
 * both fail with their messages and leave the checksums unchanged. The second test reads the
 * license id that install writes to subgit/.run/info with git config and checks that the id is
 * marked as a trial. It also checks that unregister still leaves that id as the installation's
 * license.
 */
package org.tmatesoft.translator.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tmatesoft.translator.Shell;

/**
 * Job 11: the client's register command refuses a key that does not pass the checks and leaves
 * the mirror as it was; install records the trial the code grants, and unregister keeps the mirror
 * in it.
 */
public class RegisterCommandTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Prints every file outside ./objects in sorted order with its md5 sum. Two listings therefore
     * differ whenever a file is added, removed or changed anywhere but the object store.
     */
    private static String listing(File dir) throws Exception {
        return Shell.ok(dir, "sh", "-c", "find . -path ./objects -prune -o -type f -print | sort | xargs md5sum");
    }

    @Test
    public void invalidOrEmptyKeyIsRefusedAndMirrorStaysAsItWas() throws Exception {
        String url = Shell.svnRepository(tmp.newFolder("svn"));
        File git = tmp.newFolder("repo.git");
        Shell.ok(null, "git", "init", "--bare", git.getPath());
        Shell.Result configure = Shell.client("configure", "--svn-url", url, git.getPath());
        assertEquals(configure.toString(), 0, configure.exitCode);
        File key = tmp.newFile("bad.key");
        Files.write(key.toPath(), "Name: Somebody\nnot a registration key\n".getBytes(StandardCharsets.UTF_8));
        String before = listing(git);

        Shell.Result invalid = Shell.client("register", "--key", key.getPath(), git.getPath());
        assertNotEquals(invalid.toString(), 0, invalid.exitCode);
        assertTrue(invalid.toString(), invalid.output.contains("REGISTRATION FAILED"));
        assertTrue(invalid.toString(), invalid.output.contains("Invalid registration key at '" + key.getPath() + "'."));

        // An empty --key value is passed as an empty argument, so the error message quotes '' as
        // the file name.
        Shell.Result empty = Shell.client("register", "--key", "", git.getPath());
        assertNotEquals(empty.toString(), 0, empty.exitCode);
        assertTrue(empty.toString(), empty.output.contains("Registration key file '' does not exist"));

        assertEquals(before, listing(git));
    }

    @Test
    public void installRecordsTheTrialAndUnregisterKeepsIt() throws Exception {
        String url = Shell.svnRepository(tmp.newFolder("svn"));
        Shell.ok(null, "svn", "mkdir", "-m", "layout", url + "/trunk", url + "/branches", url + "/tags");
        File git = tmp.newFolder("repo.git");
        Shell.ok(null, "git", "init", "--bare", git.getPath());
        // The exit codes of configure and install are not checked here. The reads from info below
        // depend on both having run.
        Shell.client("configure", "--svn-url", url, git.getPath());
        String info = new File(git, "subgit/.run/info").getPath();
        try {
            Shell.client("install", git.getPath());
            // trim removes the newline that git config prints, so the id can be placed inside the
            // key name license.<id>.trial.
            String trial = Shell.ok(null, "git", "config", "-f", info, "installation.license").trim();
            assertEquals("true\n", Shell.ok(null, "git", "config", "-f", info, "license." + trial + ".trial"));

            Shell.Result unregister = Shell.client("unregister", git.getPath());
            assertEquals(unregister.toString(), 0, unregister.exitCode);
            assertEquals(trial + "\n", Shell.ok(null, "git", "config", "-f", info, "installation.license"));
        } finally {
            // Runs even when an assertion fails, so whatever install started is shut down.
            Shell.client("shutdown", git.getPath());
        }
    }
}

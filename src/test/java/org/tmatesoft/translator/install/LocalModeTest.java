/*
 * Installs a mirror in local mode, where configure and install get the Subversion repository
 * folder itself and the mirror's Git repository is its .git subfolder. One test commits with svn
 * and polls git until the file shows up; the other clones that .git, pushes, and polls svn until
 * the file shows up there. stopDaemon runs a forced shutdown only when installMirror got far
 * enough to set svnDir.
 */
package org.tmatesoft.translator.install;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.tmatesoft.translator.Shell;

/**
 * Local mode: configure and install on a Subversion repository folder put the mirror inside it
 * and install its hooks; an svn commit then reaches the mirror's Git repository, and a push into
 * that Git repository becomes a Subversion revision.
 */
public class LocalModeTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Stays null until installMirror runs, which stopDaemon checks before shutting down.
   */
  private File svnDir;

  private String installMirror() throws Exception {
    svnDir = tmp.newFolder("svn");
    String svnUrl = Shell.svnRepository(svnDir);
    Shell.ok(null, "svn", "mkdir", "-q", "-m", "layout", svnUrl + "/trunk", svnUrl + "/branches", svnUrl + "/tags");
    // Only the repository folder is passed, with no --svn-url.
    Shell.Result configure = Shell.client("configure", svnDir.getAbsolutePath());
    assertEquals(configure.toString(), 0, configure.exitCode);
    Shell.Result install = Shell.client("install", svnDir.getAbsolutePath());
    assertEquals(install.toString(), 0, install.exitCode);
    return svnUrl;
  }

  @Test
  public void svnCommitReachesGit() throws Exception {
    String svnUrl = installMirror();

    File wc = new File(tmp.getRoot(), "wc");
    Shell.ok(null, "svn", "checkout", "-q", svnUrl + "/trunk", wc.getAbsolutePath());
    Shell.ok(null, "sh", "-c", "echo hello > '" + new File(wc, "a.txt") + "'");
    Shell.ok(wc, "svn", "add", "-q", "a.txt");
    Shell.ok(wc, "svn", "commit", "-q", "-m", "add a");

    // The Git repository has no working tree, so git is pointed at it with --git-dir.
    String gitDir = new File(svnDir, ".git").getAbsolutePath();
    Shell.Result show = null;
    // Tries up to 60 times 500 ms apart, about 30 s; show keeps the last result, so a timeout
    // fails with that attempt's output.
    for (int i = 0; i < 60; i++) {
      show = Shell.run(null, "git", "--git-dir=" + gitDir, "show", "master:a.txt");
      if (show.exitCode == 0) {
        break;
      }
      Thread.sleep(500);
    }
    assertEquals(show.toString(), "hello\n", show.output);
  }

  @Test
  public void gitPushReachesSvn() throws Exception {
    String svnUrl = installMirror();
    File clone = new File(tmp.getRoot(), "clone");
    Shell.ok(null, "git", "clone", "-q", new File(svnDir, ".git").getAbsolutePath(), clone.getAbsolutePath());
    Shell.ok(clone, "git", "config", "user.name", "tester");
    Shell.ok(clone, "git", "config", "user.email", "tester@example.com");
    Shell.ok(null, "sh", "-c", "echo hello > '" + new File(clone, "a.txt") + "'");
    Shell.ok(clone, "git", "add", "a.txt");
    Shell.ok(clone, "git", "commit", "-q", "-m", "add a");

    // HEAD:master pushes the current commit to master whatever the clone's local branch is called.
    Shell.Result push = Shell.run(clone, "git", "push", "origin", "HEAD:master");
    assertEquals(push.toString(), 0, push.exitCode);
    // The push output must not contain this hook message.
    assertFalse(push.toString(), push.output.contains("Failed to detect log file"));
    // the daemon translates the push after the post-receive hook has run
    Shell.Result cat = null;
    for (int i = 0; i < 60; i++) {
      cat = Shell.run(null, "svn", "cat", svnUrl + "/trunk/a.txt");
      if (cat.exitCode == 0) {
        break;
      }
      Thread.sleep(500);
    }
    assertEquals(cat.toString(), "hello\n", cat.output);
  }

  @After
  public void stopDaemon() throws Exception {
    // svnDir is still null if the test failed before installMirror set it.
    if (svnDir != null) {
      Shell.client("shutdown", "--force", svnDir.getAbsolutePath());
    }
  }
}

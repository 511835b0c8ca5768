/*
 * Exercises a mirror installed on a bare Git repository through real git, svn and client
 * processes: installMirror creates the svn layout, configures and installs the mirror, and leaves
 * a clone whose master holds one unpushed commit. Tests then push from the clone, commit straight
 * to Subversion, or call the client's fetch and shutdown, and check both sides with svn and git.
 * svnUrl, gitDir and clone are set again before each test and shared with commitOnBranch;
 * stopDaemon forces a shutdown after each test so no daemon outlives its temporary folder.
 */
package org.tmatesoft.translator.daemon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tmatesoft.translator.Shell;

/**
 * An installed mirror: the hooks hand a push to the daemon, which turns it into Subversion
 * revisions or rejects it; the client's fetch brings new Subversion revisions into Git; the
 * daemon stops itself when idle or when the client's shutdown tells it to.
 */
public class MirrorDaemonTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private String svnUrl;
  private File gitDir;
  private File clone;

  @Before
  public void installMirror() throws Exception {
    svnUrl = Shell.svnRepository(tmp.newFolder("svn"));
    // The layout is revision 1, so the first push becomes revision 2, which later log and copy
    // checks count from.
    Shell.ok(null, "svn", "mkdir", "-q", "-m", "layout", svnUrl + "/trunk", svnUrl + "/branches", svnUrl + "/tags");
    gitDir = new File(tmp.getRoot(), "repo.git");
    Shell.ok(null, "git", "init", "-q", "--bare", gitDir.getAbsolutePath());
    // configure writes subgit/config inside the Git repository (read later by
    // idleDaemonStopsItself) before install starts the mirror.
    Shell.Result configure = Shell.client("configure", "--svn-url", svnUrl, gitDir.getAbsolutePath());
    assertEquals(configure.toString(), 0, configure.exitCode);
    Shell.Result install = Shell.client("install", gitDir.getAbsolutePath());
    assertEquals(install.toString(), 0, install.exitCode);

    clone = new File(tmp.getRoot(), "clone");
    Shell.ok(null, "git", "clone", "-q", gitDir.getAbsolutePath(), clone.getAbsolutePath());
    // The identity is set in the clone itself, so the commits do not depend on the machine's
    // global Git settings.
    Shell.ok(clone, "git", "config", "user.name", "tester");
    Shell.ok(clone, "git", "config", "user.email", "tester@example.com");
    // -B creates or resets master at the current commit, so the tests have a master to push.
    Shell.ok(clone, "git", "checkout", "-q", "-B", "master");
    // echo adds a newline, so the file holds hello and a newline, which svn cat must return
    // unchanged.
    Shell.ok(null, "sh", "-c", "echo hello > '" + new File(clone, "a.txt") + "'");
    Shell.ok(clone, "git", "add", "a.txt");
    Shell.ok(clone, "git", "commit", "-q", "-m", "add a");
  }

  @After
  public void stopDaemon() throws Exception {
    // The result is not checked and --force is passed, so cleanup goes on even after a test has
    // stopped the daemon itself.
    Shell.client("shutdown", "--force", gitDir.getAbsolutePath());
  }

  @Test
  public void pushReachesSvn() throws Exception {
    // svn is read right after the push with no waiting loop, so the revision must already be in
    // Subversion when the push returns.
    Shell.ok(clone, "git", "push", "-q", "origin", "master");
    assertTrue(Shell.ok(null, "svn", "log", svnUrl).contains("add a"));
    assertEquals("hello\n", Shell.ok(null, "svn", "cat", svnUrl + "/trunk/a.txt"));
  }

  @Test
  public void pushOfTagsAndBranchAtExistingCommitCopiesInSvn() throws Exception {
    Shell.ok(clone, "git", "push", "-q", "origin", "master");
    Shell.ok(clone, "git", "tag", "light");
    Shell.ok(clone, "git", "tag", "-a", "ann", "-m", "annotated");
    // One push carries a lightweight tag, an annotated tag and a new branch, all at master's
    // commit, which Subversion gets as copies.
    Shell.ok(clone, "git", "push", "-q", "origin", "light", "ann", "master:refs/heads/samebr");
    assertEquals("ann/\nlight/\n", Shell.ok(null, "svn", "ls", svnUrl + "/tags"));
    assertEquals("samebr/\n", Shell.ok(null, "svn", "ls", svnUrl + "/branches"));
    // trunk:2 is the revision made by the first push (the layout is 1), so the branch is copied
    // from trunk as of that push.
    assertTrue(Shell.ok(null, "svn", "log", "-v", svnUrl).contains("A /branches/samebr (from /trunk:2)"));

    // fetching the copy revisions back keeps the pushed refs at the pushed commit
    Shell.Result fetch = Shell.client("fetch", gitDir.getAbsolutePath());
    assertEquals(fetch.toString(), 0, fetch.exitCode);
    String pushed = Shell.ok(clone, "git", "rev-parse", "master");
    // rev-parse prints one id per line, so three copies of the pushed id mean each ref resolves to
    // that commit; ^{commit} peels the annotated tag to its commit.
    assertEquals(pushed + pushed + pushed, Shell.ok(gitDir, "git", "rev-parse", "light", "samebr", "ann^{commit}"));
    // ann is still a tag object after the fetch, not rewritten as a lightweight tag.
    assertEquals("tag\n", Shell.ok(gitDir, "git", "cat-file", "-t", "ann"));

    // A fresh clone shows the refs that ordinary Git clients get from the bare repository.
    File other = new File(tmp.getRoot(), "other");
    Shell.ok(null, "git", "clone", "-q", gitDir.getAbsolutePath(), other.getAbsolutePath());
    assertEquals("ann\nlight\n", Shell.ok(other, "git", "tag"));
    assertTrue(Shell.ok(other, "git", "branch", "-r").contains("origin/samebr"));
  }

  @Test
  public void emptyCommitReachesSvn() throws Exception {
    // --allow-empty makes a commit with no changes; -r HEAD reads the newest revision to see that
    // it still reached Subversion.
    Shell.ok(clone, "git", "commit", "-q", "--allow-empty", "-m", "nothing changed");
    Shell.ok(clone, "git", "push", "-q", "origin", "master");
    assertTrue(Shell.ok(null, "svn", "log", "-r", "HEAD", svnUrl).contains("nothing changed"));
  }

  @Test
  public void mergePushedWithANewCommitKeepsTheFirstParentLineOnTrunk() throws Exception {
    Shell.ok(clone, "git", "push", "-q", "origin", "master");
    Shell.ok(clone, "git", "branch", "topic");
    commitOnBranch("topic", "t");
    Shell.ok(clone, "git", "push", "-q", "origin", "topic");
    commitOnBranch("master", "m");
    Shell.ok(clone, "git", "merge", "-q", "--no-ff", "topic", "-m", "merge topic");
    Shell.ok(clone, "git", "push", "-q", "origin", "master");

    // -r 4:HEAD skips the layout, the first push and topic's revision 3, leaving the revisions
    // made by the final push.
    String log = Shell.ok(null, "svn", "log", "-v", "-r", "4:HEAD", svnUrl);
    // (?s) lets .* cross newlines; the pattern needs the m commit's addition of /trunk/m first,
    // then one revision that changes /trunk's properties and adds /trunk/t, the merge.
    assertTrue(log, log.matches("(?s).*A /trunk/m\n.*M /trunk\n   A /trunk/t\n.*"));
    // Because topic was pushed before, the merge goes straight onto trunk: no shelf copy and no
    // replacement of /trunk.
    assertFalse(log, log.contains("shelves") || log.contains("R /trunk"));
    // The merge info records topic's revision 3 as merged into trunk.
    assertEquals("/branches/topic:3\n", Shell.ok(null, "svn", "propget", "svn:mergeinfo", svnUrl + "/trunk"));

    // the pusher's name is not cached for this account's own commits
    Shell.ok(null, "svn", "mkdir", "-q", "-m", "own", svnUrl + "/trunk/own");
    // -q keeps just the revision header line; the mkdir above runs without --username, so the
    // pusher's name must not be its author.
    assertFalse(Shell.ok(null, "svn", "log", "-q", "-r", "HEAD", svnUrl).contains("tester"));
  }

  @Test
  public void mergeOfANeverPushedBranchReachesTrunkThroughAShelf() throws Exception {
    Shell.ok(clone, "git", "push", "-q", "origin", "master");
    Shell.ok(clone, "git", "branch", "topic");
    commitOnBranch("topic", "t");
    commitOnBranch("master", "m");
    Shell.ok(clone, "git", "merge", "-q", "--no-ff", "topic", "-m", "merge topic");
    // topic is never pushed, so its commit t has no Subversion branch to come from.
    Shell.ok(clone, "git", "push", "-q", "origin", "master");

    // The merge's other side reaches Subversion through a copy under /shelves/.
    assertTrue(Shell.ok(null, "svn", "log", "-v", svnUrl).contains("A /shelves/"));
    // svn ls sorts its entries; trunk holds the first file plus m and t, so both sides of the
    // merge arrived.
    assertEquals("a.txt\nm\nt\n", Shell.ok(null, "svn", "ls", svnUrl + "/trunk"));
    // The merge source recorded on trunk is the shelf path, not a branch.
    assertTrue(Shell.ok(null, "svn", "propget", "svn:mergeinfo", svnUrl + "/trunk").startsWith("/shelves/"));
  }

  /**
   * Checks out branch in the shared clone and commits a new file named after file and holding it
   * as text, so each call adds one commit and leaves that branch checked out.
   */
  private void commitOnBranch(String branch, String file) throws Exception {
    Shell.ok(clone, "git", "checkout", "-q", branch);
    Shell.ok(null, "sh", "-c", "echo " + file + " > '" + new File(clone, file) + "'");
    Shell.ok(clone, "git", "add", file);
    Shell.ok(clone, "git", "commit", "-q", "-m", file);
  }

  @Test
  public void svnCommitReachesGitThroughFetch() throws Exception {
    Shell.ok(clone, "git", "push", "-q", "origin", "master");
    // The file lives outside any working copy; svn import adds it as trunk/b.txt in a single
    // revision.
    File file = tmp.newFile("b.txt");
    Shell.ok(null, "sh", "-c", "echo from svn > '" + file + "'");
    Shell.ok(null, "svn", "import", "-q", "-m", "svn adds b", file.getAbsolutePath(), svnUrl + "/trunk/b.txt");

    // fetch updates the bare repository, not the clone, so the checks read gitDir.
    Shell.Result fetch = Shell.client("fetch", gitDir.getAbsolutePath());
    assertEquals(fetch.toString(), 0, fetch.exitCode);
    // The svn revision sits directly on top of the pushed add a commit.
    assertEquals("svn adds b\nadd a\n", Shell.ok(gitDir, "git", "log", "--format=%s", "-2", "master"));
    assertEquals("from svn\n", Shell.ok(gitDir, "git", "show", "master:b.txt"));
  }

  @Test
  public void pushOverNewerSvnRevisionIsRejected() throws Exception {
    Shell.ok(clone, "git", "push", "-q", "origin", "master");
    // Subversion gets a revision the Git repository has not fetched, so the next push is based on
    // an out-of-date trunk.
    Shell.ok(null, "svn", "mkdir", "-q", "-m", "svn moves on", svnUrl + "/trunk/dir");
    Shell.ok(null, "sh", "-c", "echo b > '" + new File(clone, "b.txt") + "'");
    Shell.ok(clone, "git", "add", "b.txt");
    Shell.ok(clone, "git", "commit", "-q", "-m", "add b");

    // Shell.run returns the exit code and output, so the failed push can be inspected.
    Shell.Result push = Shell.run(clone, "git", "push", "origin", "master");
    assertNotEquals(push.toString(), 0, push.exitCode);
    assertTrue(push.toString(), push.output.contains(
        "Failed to push some refs to Subversion repository because they are out of date."));
    // The rejection message points the user at git pull --rebase.
    assertTrue(push.toString(), push.output.contains("git pull --rebase"));
    // The rejected commit's message must not appear anywhere in the svn log.
    assertFalse(Shell.ok(null, "svn", "log", svnUrl).contains("add b"));
  }

  @Test
  public void idleDaemonStopsItself() throws Exception {
    File config = new File(gitDir, "subgit/config");
    String text = new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8);
    // The test relies on install having written exactly this line, so replace can swap in a short
    // timeout.
    assertTrue(text, text.contains("idleTimeout = infinity"));
    Files.write(config.toPath(), text.replace("idleTimeout = infinity", "idleTimeout = 2").getBytes(StandardCharsets.UTF_8));
    // install started the daemon with the old setting; the push starts it again with the new one
    Shell.ok(null, new File(Shell.PROJECT_DIR, "bin/subgit").getPath(), "shutdown", gitDir.getAbsolutePath());

    // The push starts a new daemon, which reads the changed config.
    Shell.ok(clone, "git", "push", "-q", "origin", "master");
    File pidFile = new File(gitDir, "subgit/daemon.pid");
    // Polls up to 300 times 100 ms apart, about 30 s, and stops as soon as the pid file is gone.
    for (int i = 0; i < 300 && pidFile.exists(); i++) {
      Thread.sleep(100);
    }
    assertFalse(pidFile.exists());
  }

  @Test
  public void shutdownStopsTheDaemon() throws Exception {
    Shell.ok(clone, "git", "push", "-q", "origin", "master");
    File pidFile = new File(gitDir, "subgit/daemon.pid");
    // After a push the pid file exists, showing the daemon is running.
    assertTrue(pidFile.isFile());

    Shell.Result shutdown = Shell.client("shutdown", gitDir.getAbsolutePath());
    assertEquals(shutdown.toString(), 0, shutdown.exitCode);
    assertTrue(shutdown.toString(), shutdown.output.contains("SHUTDOWN SUCCESSFUL"));
    // Waits up to 100 times 100 ms, about 10 s, for the daemon to remove its pid file.
    for (int i = 0; i < 100 && pidFile.exists(); i++) {
      Thread.sleep(100);
    }
    assertFalse(pidFile.exists());
    // A second shutdown finds no daemon; its exit code is left unchecked, only its message.
    Shell.Result again = Shell.client("shutdown", gitDir.getAbsolutePath());
    assertTrue(again.toString(), again.output.contains("Background translation process is not running."));
  }
}

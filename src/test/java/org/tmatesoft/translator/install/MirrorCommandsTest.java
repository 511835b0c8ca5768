/*
 * Runs the client's configure, import, install, fetch and uninstall commands as processes against
 * a Subversion repository that svnRepository fills with one trunk file, branch b1 and tag t1, then
 * checks the Git repository and mirror files they leave. configuredMirror creates both
 * repositories and runs configure, keeping its output in a field; tests that install stop the
 * daemon in a finally block. One test starts import as its own process, kills it partway through
 * and checks that a second import continues.
 */
package org.tmatesoft.translator.install;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.tmatesoft.translator.Shell.git;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tmatesoft.translator.Shell;

/**
 * Jobs 2, 3, 4, 6 and 10: the mirror's client commands on a Subversion repository made with
 * svnadmin and filled with svn (trunk with one file, branch b1, tag t1) and a bare Git repository.
 */
public class MirrorCommandsTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * All three fields are set by the helpers and read by the tests afterwards.
   */
  private String url;
  private File workingCopy;
  private String configureOutput;

  private String svnRepository() throws Exception {
    url = Shell.svnRepository(tmp.newFolder("svn"));
    // The layout mkdir is revision 1; a.txt's commit is 2, the branch copy 3 and the tag copy 4.
    Shell.ok(null, "svn", "mkdir", "-m", "layout", "--parents", url + "/trunk", url + "/branches", url + "/tags");
    workingCopy = new File(tmp.getRoot(), "wc");
    Shell.ok(null, "svn", "checkout", url + "/trunk", workingCopy.getPath());
    Shell.ok(workingCopy, "sh", "-c", "echo hello > a.txt && svn add a.txt && svn commit -m 'add a.txt'");
    Shell.ok(null, "svn", "copy", "-m", "branch b1", url + "/trunk", url + "/branches/b1");
    Shell.ok(null, "svn", "copy", "-m", "tag t1", url + "/trunk", url + "/tags/t1");
    return url;
  }

  private File configuredMirror() throws Exception {
    File git = tmp.newFolder("repo.git");
    Shell.ok(null, "git", "init", "--bare", git.getPath());
    // svnRepository runs as an argument here, so the Subversion repository exists before configure
    // sees its URL.
    configureOutput = Shell.clientOk("configure", "--svn-url", svnRepository(), git.getPath());
    return git;
  }

  @Test
  public void configure() throws Exception {
    File git = configuredMirror();
    String config = new String(Files.readAllBytes(new File(git, "subgit/config").toPath()), "UTF-8");
    // replaceFirst drops one trailing slash, so a URL ending in a slash is expected in the config
    // without it.
    assertTrue(config, config.contains("url = " + url.replaceFirst("/$", "") + "\n"));
    assertTrue(new File(git, "subgit/authors.txt").isFile());
    // configure prints the path of the config file it wrote.
    assertTrue(configureOutput, configureOutput.contains(new File(git, "subgit/config").getPath() + "\n"));

    // A malformed URL must fail with a non-zero exit and name the bad value.
    Shell.Result bad = Shell.client("configure", "--svn-url", "notaurl", tmp.newFolder("other.git").getPath());
    assertNotEquals(bad.toString(), 0, bad.exitCode);
    assertTrue(bad.toString(), bad.output.contains("'notaurl' is not a valid Subversion repository URL."));
  }

  @Test
  public void importTranslatesTheHistoryOnce() throws Exception {
    File git = new File(tmp.getRoot(), "imported.git");
    String output = Shell.clientOk("import", "--svn-url", svnRepository(), git.getPath());
    assertFalse(output, output.contains("interrupted"));
    // show-ref prints an id, a space and the ref, so the leading space and trailing newline match
    // the whole ref name.
    String refs = git(git, "show-ref");
    assertTrue(refs, refs.contains(" refs/heads/master\n"));
    assertTrue(refs, refs.contains(" refs/heads/b1\n"));
    assertTrue(refs, refs.contains(" refs/tags/t1\n"));
    assertEquals("hello\n", git(git, "show", "master:a.txt"));
    assertTrue(git(git, "log", "master").contains("add a.txt"));
    // Import does not install hooks, unlike install.
    assertFalse(new File(git, "hooks/pre-receive").exists());
  }

  @Test
  public void importRerunAfterAKillSaysItContinues() throws Exception {
    String url = Shell.svnRepository(tmp.newFolder("svn"));
    // One shell run makes trunk, then 40 svnmucc puts, each writing its loop number to f.txt as a
    // revision of its own; exit 1 stops at the first failure.
    Shell.ok(null, "sh", "-c", "svn mkdir -m t " + url + "/trunk && for i in $(seq 40); do "
        + "echo $i | svnmucc -m r$i put /dev/stdin " + url + "/trunk/f.txt || exit 1; done");
    File git = new File(tmp.getRoot(), "killed.git");
    // The process is started directly so the test can kill it; its output is thrown away.
    Process killed = new ProcessBuilder(new File(Shell.PROJECT_DIR, "bin/subgit").getPath(),
        "import", "--svn-url", url, git.getPath()).redirectOutput(ProcessBuilder.Redirect.DISCARD)
        .redirectErrorStream(true).start();
    // The import's own report appears before its first revision is translated.
    while (!new File(git, "subgit/error").isFile()) {
      // The import must still be running while the test waits; if it finished first, the kill
      // would test nothing.
      assertTrue(killed.isAlive());
      Thread.sleep(20);
    }
    // waitFor ensures the killed process is gone before the second import starts.
    killed.destroyForcibly().waitFor();
    // The rerun gets only the path, so it must take the URL from what the first run left.
    String output = Shell.clientOk("import", git.getPath());
    assertTrue(output, output.contains("Continuing after an interrupted import."));
    // 40 is the last put's content, so the rerun translated every remaining revision.
    assertEquals("40\n", git(git, "show", "master:f.txt"));
  }

  @Test
  public void installTranslatesAndInstallsTheHooks() throws Exception {
    File git = configuredMirror();
    try {
      String output = Shell.clientOk("install", git.getPath());
      assertFalse(output, output.contains("interrupted"));
      assertEquals("hello\n", git(git, "show", "master:a.txt"));
      assertTrue(git(git, "show-ref").contains(" refs/tags/t1\n"));
      // Both hooks must be present and executable.
      assertTrue(new File(git, "hooks/pre-receive").canExecute());
      assertTrue(new File(git, "hooks/post-receive").canExecute());
      assertFalse(new File(git, "hooks/PRE_RECEIVE_MESSAGE").exists());
    } finally {
      Shell.client("shutdown", git.getPath());
    }
  }

  @Test
  public void installTakesAnInheritedImportOption() throws Exception {
    File git = configuredMirror();
    try {
      // --minimal-revision belongs to import, and install must accept it too.
      String output = Shell.clientOk("install", "--minimal-revision", "1", git.getPath());
      assertTrue(output, output.contains("INSTALLATION SUCCESSFUL"));
    } finally {
      Shell.client("shutdown", git.getPath());
    }
  }

  @Test
  public void installRebuildAfterTheDaemonHasRun() throws Exception {
    File git = configuredMirror();
    try {
      Shell.clientOk("install", git.getPath());
      Shell.clientOk("fetch", git.getPath());
      // --rebuild runs after the daemon has already fetched once; the commit that follows checks
      // the rebuilt mirror still fetches.
      assertTrue(Shell.clientOk("install", "--rebuild", git.getPath()).contains("INSTALLATION SUCCESSFUL"));
      // The appended line makes the expected content hello, newline, again, newline.
      Shell.ok(workingCopy, "sh", "-c", "echo again >> a.txt && svn commit -m 'change a.txt'");
      Shell.clientOk("fetch", git.getPath());
      assertEquals("hello\nagain\n", git(git, "show", "master:a.txt"));
    } finally {
      Shell.client("shutdown", git.getPath());
    }
  }

  @Test
  public void uninstallPurgeRemovesHooksAndMirrorData() throws Exception {
    File git = configuredMirror();
    Shell.clientOk("install", git.getPath());
    Shell.clientOk("uninstall", "--purge", git.getPath());
    assertFalse(new File(git, "hooks/pre-receive").exists());
    assertFalse(new File(git, "hooks/post-receive").exists());
    assertFalse(new File(git, "subgit/config").exists());
    String refs = git(git, "show-ref");
    // Uninstall with --purge removes the refs/svn/ refs but keeps the translated branches.
    assertFalse(refs, refs.contains("refs/svn/"));
    assertTrue(refs, refs.contains(" refs/heads/master\n"));
  }
}

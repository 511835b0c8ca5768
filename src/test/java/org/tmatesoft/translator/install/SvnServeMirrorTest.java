/*
 * Starts a local svnserve daemon over a throwaway repository that refuses anonymous users and
 * knows only the user frank. It then configures a bare Git repository as a mirror of that
 * repository through Shell.client. The tests check that the credentials written to the mirror's
 * subgit/passwd decide whether install succeeds. Setup runs before each test. Teardown shuts the
 * mirror down before it kills svnserve. The svn helper adds frank's credentials to every direct
 * svn call. The passing test pushes a Git commit into Subversion and fetches an svn commit back,
 * and the failing test expects install to report the rejected password.
 */
package org.tmatesoft.translator.install;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tmatesoft.translator.Shell;

/**
 * A mirror of an svn:// repository served by svnserve that lets no anonymous user in: the
 * credentials come from the mirror's subgit/passwd file.
 */
public class SvnServeMirrorTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private Process svnserve;
  private String svnUrl;
  private File gitDir;

  @Before
  public void serveAndConfigure() throws Exception {
    File root = tmp.newFolder("served");
    File repo = new File(root, "srv");
    Shell.svnRepository(repo);
    // The password-db value is resolved relative to the conf directory, so it names the passwd
    // file written on the next line. Because anon-access is none, every request to the served URL
    // must log in with an account from that file.
    Files.write(new File(repo, "conf/svnserve.conf").toPath(),
        "[general]\nanon-access = none\nauth-access = write\npassword-db = passwd\n".getBytes(StandardCharsets.UTF_8));
    Files.write(new File(repo, "conf/passwd").toPath(), "[users]\nfrank = secret1\n".getBytes(StandardCharsets.UTF_8));
    int port;
    // Binding port 0 lets the system pick a free port. The socket is closed straight away so that
    // svnserve can listen on that number.
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    // The -r option serves the folder that holds srv, so the repository appears at path /srv in
    // the URL. The --foreground option keeps svnserve as this child process, so destroy and
    // waitFor can end it.
    svnserve = new ProcessBuilder("svnserve", "-d", "--foreground", "--listen-host", "127.0.0.1",
        "--listen-port", String.valueOf(port), "-r", root.getAbsolutePath()).redirectErrorStream(true).start();
    // Polls up to 100 times at 100 ms, about ten seconds, until svnserve accepts a connection. If
    // it never does, the loop just ends and the mkdir below fails.
    for (int i = 0; i < 100; i++) {
      try (Socket probe = new Socket("127.0.0.1", port)) {
        break;
      } catch (java.io.IOException e) {
        Thread.sleep(100);
      }
    }
    svnUrl = "svn://127.0.0.1:" + port + "/srv";
    // Creates the trunk, branches and tags layout before the mirror is configured against this
    // URL.
    svn("mkdir", "-m", "layout", svnUrl + "/trunk", svnUrl + "/branches", svnUrl + "/tags");

    gitDir = new File(tmp.getRoot(), "r.git");
    Shell.ok(null, "git", "init", "-q", "--bare", gitDir.getAbsolutePath());
    Shell.Result configure = Shell.client("configure", "--svn-url", svnUrl, gitDir.getAbsolutePath());
    assertEquals(configure.toString(), 0, configure.exitCode);
  }

  @After
  public void stop() throws Exception {
    // The exit code is ignored, so svnserve is still stopped even if the mirror's daemon never
    // started.
    Shell.client("shutdown", "--force", gitDir.getAbsolutePath());
    svnserve.destroy();
    svnserve.waitFor();
  }

  /**
   * Prepends seven fixed words, hence the length plus 7: --non-interactive keeps svn from
   * prompting, and --no-auth-cache keeps it from storing frank's password. The command runs in the
   * temporary root.
   */
  private String svn(String... args) throws Exception {
    String[] cmd = new String[args.length + 7];
    System.arraycopy(new String[] {"svn", "--non-interactive", "--no-auth-cache", "--username", "frank", "--password", "secret1"}, 0, cmd, 0, 7);
    System.arraycopy(args, 0, cmd, 7, args.length);
    return Shell.ok(tmp.getRoot(), cmd);
  }

  /**
   * Overwrites subgit/passwd with one "user password" line before install, so each test chooses
   * the credentials the mirror will use.
   */
  private Shell.Result install(String passwdLine) throws Exception {
    Files.write(new File(gitDir, "subgit/passwd").toPath(), (passwdLine + "\n").getBytes(StandardCharsets.UTF_8));
    return Shell.client("install", gitDir.getAbsolutePath());
  }

  @Test
  public void passwdCredentialsCarryPushAndFetch() throws Exception {
    Shell.Result install = install("frank secret1");
    assertEquals(install.toString(), 0, install.exitCode);
    assertTrue(new File(gitDir, "subgit/daemon.pid").isFile());

    File clone = new File(tmp.getRoot(), "clone");
    Shell.ok(null, "git", "clone", "-q", gitDir.getAbsolutePath(), clone.getAbsolutePath());
    Shell.ok(clone, "git", "config", "user.name", "tester");
    Shell.ok(clone, "git", "config", "user.email", "tester@example.com");
    Shell.ok(clone, "sh", "-c", "echo hello > a.txt && git add a.txt && git commit -q -m 'add a'");
    Shell.ok(clone, "git", "push", "-q", "origin", "master");
    // Reading trunk/a.txt straight from svnserve shows that the Git push reached Subversion with
    // the file's content.
    assertEquals("hello\n", svn("cat", svnUrl + "/trunk/a.txt"));

    File wc = new File(tmp.getRoot(), "wc");
    svn("checkout", "-q", svnUrl + "/trunk", wc.getAbsolutePath());
    Shell.ok(wc, "sh", "-c", "echo from svn > b.txt && svn add -q b.txt");
    svn("commit", "-q", "-m", "svn adds b", wc.getAbsolutePath());
    // Fetch must bring the svn commit into the bare repository. The log check expects that commit
    // on top of the pushed one, newest first.
    Shell.Result fetch = Shell.client("fetch", gitDir.getAbsolutePath());
    assertEquals(fetch.toString(), 0, fetch.exitCode);
    assertEquals("svn adds b\nadd a\n", Shell.ok(gitDir, "git", "log", "--format=%s", "-2", "master"));
  }

  @Test
  public void wrongPasswordIsRefused() throws Exception {
    // The password "wrong" is not frank's password, so install must fail and both markers must
    // appear in its output.
    Shell.Result install = install("frank wrong");
    assertNotEquals(install.toString(), 0, install.exitCode);
    assertTrue(install.toString(), install.output.contains("INSTALLATION FAILED"));
    assertTrue(install.toString(), install.output.contains("Password incorrect"));
  }
}

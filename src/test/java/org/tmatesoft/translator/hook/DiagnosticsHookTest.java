package org.tmatesoft.translator.hook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tmatesoft.translator.Shell;

/**
 * The hook main's test command makes a repository, installs on it and runs its daemon round
 * trips, reporting each one.
 */
public class DiagnosticsHookTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void runsAndReportsDaemonRoundTrips() throws Exception {
    File java = new File(System.getProperty("java.home"), "bin/java");
    String classPath = new File(Shell.PROJECT_DIR, "target/classes") + File.pathSeparator
        + new File(Shell.PROJECT_DIR, "target/lib") + File.separator + "*";
    Shell.Result result = Shell.run(tmp.getRoot(), java.getAbsolutePath(), "-cp", classPath,
        "org.tmatesoft.translator.SubGitHook", "test",
        "--repository", new File(tmp.getRoot(), "repo").getAbsolutePath(), "--times", "2");
    assertEquals(result.toString(), 0, result.exitCode);
    assertTrue(result.output, result.output.contains("Running daemon launch test #1"));
    assertTrue(result.output, result.output.contains("Opened connection"));
  }

  @Test
  public void startModeLaunchesTheDaemonWhileAnErrorReportExists() throws Exception {
    File repo = tmp.newFolder("svn");
    Shell.svnRepository(repo);
    Shell.clientOk("install", repo.getAbsolutePath());
    Shell.ok(null, "git", "config", "-f", new File(repo, "subgit/error").getAbsolutePath(), "error.warning", "true");
    Shell.Result result = Shell.run(tmp.getRoot(), new File(System.getProperty("java.home"), "bin/java").getAbsolutePath(),
        "-cp", new File(Shell.PROJECT_DIR, "target/classes") + File.pathSeparator + new File(Shell.PROJECT_DIR, "target/lib") + File.separator + "*",
        "org.tmatesoft.translator.SubGitHook", "test", "--start", "--repository", repo.getAbsolutePath());
    assertEquals(result.toString(), 0, result.exitCode);
  }
}

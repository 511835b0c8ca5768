/*
 * Starts the hook's main class in a separate JVM with its test command and checks the exit code
 * and output. One case uses a repository path that does not yet exist. The other uses an installed
 * SVN repository that holds an error report.
 */
package org.tmatesoft.translator.hook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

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

  /** Runs the hook main's test command with the class path that the build made. */
  private Shell.Result hookTest(String... args) throws Exception {
    File java = new File(System.getProperty("java.home"), "bin/java");
    // The class path is target/classes plus a wildcard over target/lib, which the java launcher
    // expands to every jar in that directory, so both must have been filled by the build.
    String classPath = new File(Shell.PROJECT_DIR, "target/classes") + File.pathSeparator
        + new File(Shell.PROJECT_DIR, "target/lib") + File.separator + "*";
    String[] command = {java.getAbsolutePath(), "-cp", classPath, "org.tmatesoft.translator.SubGitHook", "test"};
    // Extra arguments follow the fixed command: with two of them the array has seven elements,
    // with test at index 4 and the arguments at 5 and 6.
    String[] all = Arrays.copyOf(command, command.length + args.length);
    System.arraycopy(args, 0, all, command.length, args.length);
    return Shell.run(tmp.getRoot(), all);
  }

  @Test
  public void runsAndReportsDaemonRoundTrips() throws Exception {
    // The repo directory is not created first; the test asks for two rounds and looks for the
    // report of the first round and an opened connection.
    Shell.Result result = hookTest("--repository", new File(tmp.getRoot(), "repo").getAbsolutePath(), "--times", "2");
    assertEquals(result.toString(), 0, result.exitCode);
    assertTrue(result.output, result.output.contains("Running daemon launch test #1"));
    assertTrue(result.output, result.output.contains("Opened connection"));
  }

  @Test
  public void startModeLaunchesTheDaemonWhileAnErrorReportExists() throws Exception {
    File repo = tmp.newFolder("svn");
    Shell.svnRepository(repo);
    Shell.clientOk("install", repo.getAbsolutePath());
    // git config -f writes error.warning = true into subgit/error, creating the file if it is
    // missing, so an error report exists before the daemon is started.
    Shell.ok(null, "git", "config", "-f", new File(repo, "subgit/error").getAbsolutePath(), "error.warning", "true");
    Shell.Result result = hookTest("--start", "--repository", repo.getAbsolutePath());
    assertEquals(result.toString(), 0, result.exitCode);
  }
}

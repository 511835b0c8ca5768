/*
 * Runs the launcher from the project's bin directory in a separate process for each call and
 * checks exit codes and output text, so the launcher must already be in place before these tests
 * run.
 */
package org.tmatesoft.translator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.tmatesoft.translator.util.ProductInfo;

/**
 * Job 1: the client starts, prints its version and help, and refuses what it does not know.
 */
public class SubGitTest {

  /**
   * Every command must have a help page with its usage line; all but unregister must also be
   * listed in the general help.
   */
  private static final String[] COMMANDS = {
      "configure", "install", "import", "uninstall", "register", "unregister", "shutdown", "fetch", "help"};

  @Test
  public void versionHelpAndUnknownCommand() throws Exception {
    Shell.Result version = Shell.client("--version");
    // Passing the Result as the message prints the exit code and full output when a check fails.
    assertEquals(version.toString(), 0, version.exitCode);
    assertTrue(version.toString(), version.output.contains(ProductInfo.getInstance().getFullDescription()));

    Shell.Result help = Shell.client("help");
    assertEquals(help.toString(), 0, help.exitCode);
    for (String command : COMMANDS) {
      if (!command.equals("unregister")) {
        // A tab before and a space after make the name match as a whole entry of the list.
        assertTrue(command + " not listed:\n" + help, help.output.contains("\t" + command + " "));
      }
      Shell.Result commandHelp = Shell.client("help", command);
      assertEquals(commandHelp.toString(), 0, commandHelp.exitCode);
      assertTrue(commandHelp.toString(), commandHelp.output.contains("usage: subgit " + command));
    }

    Shell.Result unknown = Shell.client("frobnicate", "x");
    // Any nonzero code passes; only the error text is pinned.
    assertNotEquals(unknown.toString(), 0, unknown.exitCode);
    assertTrue(unknown.toString(), unknown.output.contains("error: Unknown command 'frobnicate'"));
    assertTrue(unknown.toString(), unknown.output.contains("Type 'subgit help' for more information."));
  }

  @Test
  public void optionErrorsAreUsageErrors() throws Exception {
    Shell.Result unknown = Shell.client("fetch", "--bogus", "repo");
    assertNotEquals(unknown.toString(), 0, unknown.exitCode);
    assertTrue(unknown.toString(), unknown.output.contains("error: Unknown option '--bogus'"));
    assertTrue(unknown.toString(), unknown.output.contains("'subgit help fetch'"));

    // --svn-url is the last argument, so it has no value to take.
    Shell.Result noValue = Shell.client("configure", "repo", "--svn-url");
    assertNotEquals(noValue.toString(), 0, noValue.exitCode);
    assertTrue(noValue.toString(), noValue.output.contains("error: Option '--svn-url' needs value"));

    Shell.Result noPath = Shell.client("shutdown");
    assertNotEquals(noPath.toString(), 0, noPath.exitCode);
    assertTrue(noPath.toString(), noPath.output.contains("error: Subversion repository path is not specified."));
  }

  @Test
  public void helpOptionSkipsArgumentChecks() throws Exception {
    // --help prints the usage with exit 0 although no repository path is given, unlike shutdown
    // above.
    Shell.Result result = Shell.client("import", "--help");
    assertEquals(result.toString(), 0, result.exitCode);
    assertTrue(result.toString(), result.output.contains("usage: subgit import"));
    assertTrue(result.toString(), result.output.contains("--svn-url URL"));
  }
}

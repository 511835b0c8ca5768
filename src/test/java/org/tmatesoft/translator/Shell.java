package org.tmatesoft.translator;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs the client launcher and the Subversion and Git command-line tools for the tests, the way a
 * user runs them, and hands back the exit code and the combined output.
 */
public final class Shell {

  /** The project's root, where bin/ and target/ are. */
  public static final File PROJECT_DIR = new File(System.getProperty("user.dir"));

  /**
   * Static helpers only; no instances.
   */
  private Shell() {
  }

  public static final class Result {
    public final int exitCode;
    public final String output;

    Result(int exitCode, String output) {
      this.exitCode = exitCode;
      this.output = output;
    }

    @Override
    public String toString() {
      return "exit " + exitCode + ":\n" + output;
    }
  }

  /** Runs bin/subgit with the given arguments. */
  public static Result client(String... args) throws IOException, InterruptedException {
    List<String> cmd = new ArrayList<String>();
    cmd.add(new File(PROJECT_DIR, "bin/subgit").getAbsolutePath());
    cmd.addAll(Arrays.asList(args));
    return run(null, cmd.toArray(new String[0]));
  }

  /** Runs bin/subgit and fails unless it exits with 0; returns its output. */
  public static String clientOk(String... args) throws IOException, InterruptedException {
    Result result = client(args);
    if (result.exitCode != 0) {
      throw new AssertionError("subgit " + String.join(" ", args) + " failed: " + result);
    }
    return result.output;
  }

  /** Runs git on the repository gitDir and fails unless it exits with 0; returns its output. */
  public static String git(File gitDir, String... args) throws IOException, InterruptedException {
    // --git-dir points git at the repository itself, so the current directory does not matter.
    List<String> cmd = new ArrayList<String>(Arrays.asList("git", "--git-dir=" + gitDir.getPath()));
    cmd.addAll(Arrays.asList(args));
    return ok(null, cmd.toArray(new String[0]));
  }

  /** Runs a command in dir (or the current directory when null). */
  public static Result run(File dir, String... cmd) throws IOException, InterruptedException {
    // stderr is merged into stdout so a single read drains both; reading two separate pipes one
    // after the other could block once the unread pipe fills.
    ProcessBuilder builder = new ProcessBuilder(cmd).redirectErrorStream(true);
    if (dir != null) {
      builder.directory(dir);
    }
    Process process = builder.start();
    // Closing stdin makes a tool that asks for input see end of stream instead of waiting forever.
    process.getOutputStream().close();
    // All output is read before waitFor; a full pipe would otherwise stall the child and waitFor
    // would never return.
    byte[] out = process.getInputStream().readAllBytes();
    return new Result(process.waitFor(), new String(out, StandardCharsets.UTF_8));
  }

  /** Runs a command and fails unless it exits with 0; returns its output. */
  public static String ok(File dir, String... cmd) throws IOException, InterruptedException {
    Result result = run(dir, cmd);
    if (result.exitCode != 0) {
      throw new AssertionError(String.join(" ", cmd) + " failed: " + result);
    }
    return result.output;
  }

  /** Makes a Subversion repository with svnadmin in dir and returns its file:// URL. */
  public static String svnRepository(File dir) throws IOException, InterruptedException {
    ok(null, "svnadmin", "create", dir.getAbsolutePath());
    return dir.toURI().toString().replaceFirst("^file:/+", "file:///");
  }
}

/*
 * Checks that the environment map given to GitProcessRunner reaches the git process it starts.
 */
package git.command;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Map;

import org.junit.Test;

public class GitProcessRunnerTest {

  @Test
  public void gitRunsWithTheGivenEnvironment() throws Exception {
    GitProcessRunner runner = new GitProcessRunner("git", Map.of("GIT_AUTHOR_NAME", "Env Author", "GIT_AUTHOR_EMAIL", "env@example.com"), "test");
    // git var GIT_AUTHOR_IDENT prints "name <email> timestamp zone", so only the prefix can be
    // matched.
    CommandResult result = runner.run(new File(System.getProperty("java.io.tmpdir")),
        runner.newArgs().add("var").add("GIT_AUTHOR_IDENT").getArguments());
    assertTrue(result.getOutput(), result.getOutput().startsWith("Env Author <env@example.com>"));
  }
}

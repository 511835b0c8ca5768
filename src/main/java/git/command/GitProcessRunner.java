/*
 * Runs git as an external process. newArgs starts every command line with the configured binary,
 * and run executes the list in the given directory with the configured environment, capturing both
 * output streams in memory. The exit code and the trimmed text come back as a CommandResult.
 */
package git.command;

import lib.core.util.exec.ProcessExecutor;
import app.errors.RepoException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class GitProcessRunner extends GitRunner {
    public GitProcessRunner(String gitBinary, Map environment, String toolName) {
        this.gitBinary = gitBinary;
        this.environment = environment;
        this.toolName = toolName;
    }

    public GitProcessRunner(String gitBinary) {
        // The short form uses an empty environment map and a fixed tool name.
        this(gitBinary, Collections.emptyMap(), "svngitkit");
    }

    @Override
    public CommandResult run(File directory, List args)
            throws RepoException {
        ByteArrayOutputStream stderrStream = new ByteArrayOutputStream();
        ByteArrayOutputStream stdoutStream = new ByteArrayOutputStream();
        int code = ProcessExecutor.execute(args, directory, environment, stdoutStream, stderrStream);
        // Bytes decode with the platform default charset. Trimming drops trailing newlines before
        // BaseCommand logs the text and picks the last line of stderr.
        String stdout = (new String(stdoutStream.toByteArray())).trim();
        String stderr = (new String(stderrStream.toByteArray())).trim();
        return new CommandResult(code, stdout, stderr);
    }

    @Override
    public Arguments newArgs() {
        return Arguments.of(gitBinary);
    }

    public Map getEnvironment() {
        return environment;
    }

    public String getToolName() {
        return toolName;
    }

    private final String gitBinary;
    private Map environment;
    private String toolName;
}

/*
 * Runs one git invocation and records its result. execute clears the stored output, error and exit
 * code, asks the runner for the argument prefix, adds the subcommand and the subclass's addArgs
 * words, then has the runner execute the list in the command's directory. The captured stdout,
 * stderr and exit code are stored, with non-empty text also logged. When failOnError is set, a
 * non-zero exit becomes a CommandException.
 */
package git.command;

import app.soldevel.Check;
import app.errors.CommandException;
import app.errors.RepoException;

import java.io.File;
import java.util.List;

public abstract class BaseCommand {
    private final GitRunner runner;
    private final File directory;
    private String output;
    private String error;
    private int exitCode;

    protected abstract String getSubcommand();

    protected abstract Arguments addArgs(Arguments arguments);

    public BaseCommand(GitRunner runner, File directory) {
        this.runner = runner;
        this.directory = directory;
    }

    public File getDirectory() {
        return directory;
    }

    protected GitRunner getRunner() {
        return runner;
    }

    public String getOutput() {
        return output;
    }

    public String getError() {
        return error;
    }

    public int getExitCode() {
        return exitCode;
    }

    public int execute()
            throws RepoException {
        // Passing false instead returns a non-zero code for the caller to inspect.
        return execute(true);
    }

    public int execute(boolean failOnError)
            throws RepoException {
        // Clearing first keeps a previous run's values out of the getters; -1 remains if the
        // runner throws before a result is stored.
        reset();
        List commandLine = buildArgs().getArguments();
        return runCommand(directory, commandLine, failOnError);
    }

    public void setOutput(String output) {
        if (output != null && output.length() > 0)
            Check.getLogger().log(output);
        this.output = output;
    }

    public void setError(String error) {
        if (error != null && error.length() > 0)
            Check.getLogger().warn(error);
        this.error = error;
    }

    public void setExitCode(int exitCode) {
        this.exitCode = exitCode;
    }

    protected Arguments buildArgs() {
        // The runner supplies the leading words, such as the git binary path, before the
        // subcommand is added.
        Arguments args = runner.newArgs();
        args.add(getSubcommand());
        return addArgs(args);
    }

    private void reset() {
        setOutput("");
        setError("");
        setExitCode(-1);
    }

    private int runCommand(File directory, List arguments, boolean failOnError)
            throws RepoException {
        CommandResult result = runner.run(directory, arguments);
        int code = result.getExitCode();
        String stdout = result.getOutput();
        String stderr = result.getError();
        setOutput(stdout);
        setError(stderr);
        setExitCode(code);
        if (code != 0 && failOnError) {
            // only the last line of stderr goes into the exception message
            int lastIndexOf = stderr.lastIndexOf('\n');
            String error;
            if (lastIndexOf == -1)
                error = stderr;
            else
                error = stderr.substring(lastIndexOf).trim();
            throw new CommandException(code, (new StringBuilder()).append("Exit code ").append(code).append(": ").append(error).toString());
        } else {
            return code;
        }
    }
}

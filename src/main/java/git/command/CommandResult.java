/*
 * Holds the exit code and the two text streams of one finished command run. Nothing is changed
 * after construction.
 */
package git.command;

/**
 * Exit code and captured output of one git run.
 */
public class CommandResult {
    private final int exitCode;
    private final String output;
    private final String error;

    public CommandResult(int exitCode, String output, String error) {
        this.exitCode = exitCode;
        this.output = output;
        this.error = error;
    }

    public int getExitCode() {
        return exitCode;
    }

    public String getOutput() {
        return output;
    }

    public String getError() {
        return error;
    }
}

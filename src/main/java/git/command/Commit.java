/*
 * Builds a quiet git commit, adding -a to stage tracked changes, a message and --allow-empty only
 * when each is set.
 */
package git.command;

import java.io.File;

public class Commit extends StatusCommand {
    public Commit(GitRunner runner, File directory) {
        super(runner, directory, "commit");
    }

    @Override
    protected Arguments addArgs(Arguments args) {
        args.add("-q");
        if (getAll())
            args.add("-a");
        // The message goes as a separate word after --message, so spaces in it need no quoting.
        if (getMessage() != null) {
            args.add("--message");
            args.add(getMessage());
        }
        if (allowEmpty)
            args.add("--allow-empty");
        return args;
    }

    public String getMessage() {
        return message;
    }

    public boolean getAllowEmpty() {
        return allowEmpty;
    }

    public Commit setMessage(String message) {
        this.message = message;
        return this;
    }

    /**
     * Returns BaseCommand, so a chain that continues after this call can no longer reach the
     * Commit setters.
     */
    public BaseCommand setAllowEmpty(boolean allowEmpty) {
        this.allowEmpty = allowEmpty;
        return this;
    }

    public Commit setAll(boolean all) {
        this.all = all;
        return this;
    }

    public boolean getAll() {
        return all;
    }

    private String message;
    private boolean allowEmpty;
    private boolean all;
}

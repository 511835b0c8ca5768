/*
 * Builds git pull with no remote or branch arguments, so git uses the current branch's configured
 * upstream; --rebase is added only when set.
 */
package git.command;

import java.io.File;

public class Pull extends StatusCommand {
    public Pull(GitRunner runner, File directory) {
        super(runner, directory, "pull");
    }

    @Override
    protected Arguments addArgs(Arguments args) {
        if (isRebase())
            args.add("--rebase");
        return args;
    }

    public Pull setRebase(boolean rebase) {
        this.rebase = rebase;
        return this;
    }

    private boolean isRebase() {
        return rebase;
    }

    private boolean rebase;
}

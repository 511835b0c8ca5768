/*
 * Builds git update-index, adding --refresh only when set; otherwise git gets the bare subcommand.
 */
package git.command;

import java.io.File;

public class UpdateIndex extends StatusCommand {
    public UpdateIndex(GitRunner runner, File directory) {
        super(runner, directory, "update-index");
    }

    @Override
    protected Arguments addArgs(Arguments args) {
        if (refresh)
            args.add("--refresh");
        return args;
    }

    public UpdateIndex setRefresh(boolean refresh) {
        this.refresh = refresh;
        return this;
    }

    private boolean refresh;
}

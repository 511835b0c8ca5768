/*
 * Builds a git add command whose only extra argument is the configured path.
 */
package git.command;

import java.io.File;

public class Add extends StatusCommand {
    private String path;

    public Add(GitRunner runner, File directory) {
        super(runner, directory, "add");
    }

    public Add setPath(String path) {
        this.path = path;
        return this;
    }

    public String getPath() {
        return path;
    }

    @Override
    protected Arguments addArgs(Arguments args) {
        // StatusCommand's addArgs returns the list unchanged, and a null path is dropped by
        // Arguments.add, leaving a bare add.
        return super.addArgs(args).add(getPath());
    }
}

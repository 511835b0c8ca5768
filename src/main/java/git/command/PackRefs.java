/*
 * Builds git pack-refs with an optional --all flag, which is off for a new command.
 */
package git.command;

import java.io.File;

public class PackRefs extends StatusCommand {
    private boolean all;

    public PackRefs(GitRunner runner, File directory) {
        super(runner, directory, "pack-refs");
        setAll(false);
    }

    @Override
    protected Arguments addArgs(Arguments args) {
        // super.addArgs returns the list unchanged, so --all directly follows pack-refs.
        Arguments result = super.addArgs(args);
        if (isAll())
            result.add("--all");
        return result;
    }

    public PackRefs setAll(boolean all) {
        this.all = all;
        return this;
    }

    private boolean isAll() {
        return all;
    }
}

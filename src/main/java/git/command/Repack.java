/*
 * Builds git repack, adding -a to repack all objects into one pack and -d to delete packs made
 * redundant, each only when set.
 */
package git.command;

import java.io.File;

public class Repack extends StatusCommand {
    public Repack(GitRunner runner, File directory) {
        super(runner, directory, "repack");
    }

    @Override
    protected Arguments addArgs(Arguments args) {
        // Flags follow the subcommand in the order -a, then -d.
        if (all)
            args.add("-a");
        if (deleteRedundant)
            args.add("-d");
        return args;
    }

    public Repack setDeleteRedundant(boolean deleteRedundant) {
        this.deleteRedundant = deleteRedundant;
        return this;
    }

    public Repack setAll(boolean all) {
        this.all = all;
        return this;
    }

    private boolean deleteRedundant;
    private boolean all;
}

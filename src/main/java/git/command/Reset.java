/*
 * Builds git reset to a revision target fixed at construction, optionally with --hard.
 */
package git.command;

import app.soldevel.RevisionTarget;

import java.io.File;

public class Reset extends StatusCommand {
    public Reset(GitRunner runner, File directory, RevisionTarget ref) {
        super(runner, directory, "reset");
        this.ref = ref;
    }

    @Override
    protected Arguments addArgs(Arguments args) {
        if (hard)
            args.add("--hard");
        args.add(ref.getLabel());
        // The trailing -- ends the revision list, so the label is never read as a path.
        args.add("--");
        return args;
    }

    public Reset setHard(boolean hard) {
        this.hard = hard;
        return this;
    }

    private final RevisionTarget ref;
    private boolean hard;
}

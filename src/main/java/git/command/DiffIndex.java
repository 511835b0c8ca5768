/*
 * Builds git diff-index, comparing a revision target fixed at construction against the working
 * tree or the index. The optional flags come before the tree in the order --cached, --quiet,
 * --ignore-submodules.
 */
package git.command;

import app.soldevel.RevisionTarget;

import java.io.File;

public class DiffIndex extends StatusCommand {
    private RevisionTarget tree;

    public DiffIndex(GitRunner runner, File directory, RevisionTarget tree) {
        super(runner, directory, "diff-index");
        this.tree = tree;
    }

    @Override
    protected Arguments addArgs(Arguments args) {
        // --cached compares against the index only, instead of the working tree.
        if (getCached())
            args.add("--cached");
        // --quiet reports differences only through a non-zero exit code, which execute(true) turns
        // into an exception.
        if (getQuiet())
            args.add("--quiet");
        if (getIgnoreSubmodules())
            args.add("--ignore-submodules");
        args.add(getTree().getLabel());
        // The trailing -- ends the revisions, so the label cannot be read as a path, and no paths
        // follow it.
        args.add("--");
        return args;
    }

    public DiffIndex setCached(boolean cached) {
        this.cached = cached;
        return this;
    }

    public RevisionTarget getTree() {
        return tree;
    }

    private boolean getCached() {
        return cached;
    }

    private boolean getQuiet() {
        return quiet;
    }

    private boolean getIgnoreSubmodules() {
        return ignoreSubmodules;
    }

    public DiffIndex setQuiet(boolean quiet) {
        this.quiet = quiet;
        return this;
    }

    public DiffIndex setIgnoreSubmodules(boolean ignoreSubmodules) {
        this.ignoreSubmodules = ignoreSubmodules;
        return this;
    }

    private boolean cached;
    private boolean quiet;
    private boolean ignoreSubmodules;
}

/*
 * Builds git rebase from optional parts: flags first, then the upstream and branch targets as
 * positional words.
 */
package git.command;

import app.soldevel.RevisionTarget;

import java.io.File;

public class Rebase extends StatusCommand {
    /**
     * Each target reaches git only as its getLabel text.
     */
    private RevisionTarget upstream;
    private RevisionTarget onto;
    private boolean preserveMerges;
    private boolean abort;
    private RevisionTarget branch;

    public Rebase(GitRunner runner, File directory) {
        super(runner, directory, "rebase");
    }

    @Override
    protected Arguments addArgs(Arguments args) {
        // The order is fixed: --preserve-merges, --onto with its label, --abort, --root, upstream,
        // branch. Example: onto A, upstream B and branch C give rebase --onto A B C.
        if (preserveMerges)
            args.add("--preserve-merges");
        if (onto != null) {
            args.add("--onto");
            args.add(onto.getLabel());
        }
        if (abort)
            args.add("--abort");
        if (isRoot())
            args.add("--root");
        // The null checks skip unset targets, so with none set git rebases onto the configured
        // upstream.
        if (upstream != null)
            args.add(upstream.getLabel());
        if (getBranch() != null)
            args.add(getBranch().getLabel());
        return args;
    }

    public boolean isRoot() {
        return root;
    }

    public Rebase setRoot(boolean root) {
        this.root = root;
        return this;
    }

    public Rebase setUpstream(RevisionTarget upstream) {
        this.upstream = upstream;
        return this;
    }

    public Rebase setOnto(RevisionTarget onto) {
        this.onto = onto;
        return this;
    }

    public Rebase setPreserveMerges(boolean preserveMerges) {
        this.preserveMerges = preserveMerges;
        return this;
    }

    public Rebase setAbort(boolean abort) {
        this.abort = abort;
        return this;
    }

    public Rebase setBranch(RevisionTarget branch) {
        this.branch = branch;
        return this;
    }

    public RevisionTarget getBranch() {
        return branch;
    }

    private boolean root;
}

/*
 * Builds a quiet git checkout of either a revision target or a named branch, optionally forced.
 * GitRunner's two checkout methods each set only one of them.
 */
package git.command;

import app.soldevel.RevisionTarget;

import java.io.File;

public class Checkout extends StatusCommand {
    public Checkout(GitRunner runner, File directory) {
        super(runner, directory, "checkout");
    }

    @Override
    protected Arguments addArgs(Arguments args) {
        // Quiet mode keeps routine git messages out of the captured output.
        args.add("-q");
        if (isForce())
            args.add("--force");
        // The revision target wins when both are set; with neither, checkout runs with no target
        // word.
        if (getRef() != null)
            args.add(ref.getLabel());
        else
        if (getBranch() != null)
            args.add(branch);
        return args;
    }

    public boolean isForce() {
        return force;
    }

    public Checkout setForce(boolean force) {
        this.force = force;
        return this;
    }

    public Checkout setBranch(String branch) {
        this.branch = branch;
        return this;
    }

    public Checkout setRef(RevisionTarget ref) {
        this.ref = ref;
        return this;
    }

    public RevisionTarget getRef() {
        return ref;
    }

    public String getBranch() {
        return branch;
    }

    private RevisionTarget ref;
    private boolean force;
    private String branch;
}

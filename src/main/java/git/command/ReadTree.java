/*
 * Builds git read-tree whose only extra word is the label of a revision target fixed at
 * construction.
 */
package git.command;

import app.soldevel.RevisionTarget;

import java.io.File;

public class ReadTree extends StatusCommand {
    public ReadTree(GitRunner runner, File directory, RevisionTarget tree) {
        super(runner, directory, "read-tree");
        this.tree = tree;
    }

    @Override
    protected Arguments addArgs(Arguments args) {
        // super.addArgs adds nothing, so the label follows read-tree directly.
        return super.addArgs(args).add(getTree().getLabel());
    }

    public RevisionTarget getTree() {
        return tree;
    }

    private RevisionTarget tree;
}

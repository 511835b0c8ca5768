/*
 * Builds git update-ref with the labels of the added revision targets as positional words, in the
 * order they were added.
 */
package git.command;

import app.soldevel.RevisionTarget;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class UpdateRef extends StatusCommand {
    private List refs;

    public UpdateRef(GitRunner runner, File directory) {
        super(runner, directory, "update-ref");
        // The list is created eagerly, unlike Merge's lazy one, so getRefs never returns null.
        this.refs = new LinkedList();
    }

    public UpdateRef addRef(RevisionTarget ref) {
        getRefs().add(ref);
        return this;
    }

    /**
     * Returns the live list, so callers may add or remove targets directly before execute.
     */
    public List getRefs() {
        return refs;
    }

    @Override
    protected Arguments addArgs(Arguments args) {
        Arguments result = super.addArgs(args);
        RevisionTarget ref;
        for (Iterator i = getRefs().iterator(); i.hasNext(); result.add(ref.getLabel())) {
            ref = (RevisionTarget) i.next();
        }

        return result;
    }
}

/*
 * Builds a quiet git merge of the added revision targets, optionally with --squash.
 */
package git.command;

import app.soldevel.RevisionTarget;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class Merge extends StatusCommand {
    private boolean squash;
    private List refs;

    public Merge(GitRunner runner, File directory) {
        super(runner, directory, "merge");
    }

    public Merge setSquash(boolean squash) {
        this.squash = squash;
        return this;
    }

    public Merge addRef(RevisionTarget ref) {
        getRefs().add(ref);
        return this;
    }

    public boolean isSquash() {
        return squash;
    }

    public List getRefs() {
        // The list is created on first use. getRefs returns the live list, so adding to it
        // directly also changes the command.
        if (refs == null)
            refs = new LinkedList();
        return refs;
    }

    @Override
    protected Arguments addArgs(Arguments args) {
        Arguments result = super.addArgs(args);
        result.add("-q");
        if (isSquash())
            result.add("--squash");
        RevisionTarget ref;
        // Labels are appended in insertion order after the flags; with no refs, only -q and
        // possibly --squash are passed.
        for (Iterator i = getRefs().iterator(); i.hasNext(); result.add(ref.getLabel()))
            ref = (RevisionTarget) i.next();

        return result;
    }
}

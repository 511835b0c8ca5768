/*
 * Builds git push to a remote, naming branches through resolved refspecs and raw ref strings, with
 * an optional --all. Words go in the order remote, refspecs, refs, --all. A null remote or a null
 * collection is simply left out.
 */
package git.command;

import app.repo.ops.BranchName;

import java.io.File;
import java.util.Collection;
import java.util.Iterator;

public class Push extends StatusCommand {
    public Push(GitRunner runner, File directory) {
        super(runner, directory, "push");
    }

    @Override
    protected Arguments addArgs(Arguments args) {
        args.add(getRemote());
        if (getRefspecs() != null) {
            BranchName branch;
            // Each element is cast to BranchName, and its resolved value is added after the loop
            // body runs; other element types throw ClassCastException.
            for (Iterator i = getRefspecs().iterator(); i.hasNext(); args.add(branch.resolve().getValue()))
                branch = (BranchName) i.next();

        }
        if (getRefs() != null) {
            String ref;
            // Raw refs must be Strings and are added unchanged, in iteration order.
            for (Iterator i = getRefs().iterator(); i.hasNext(); args.add(ref))
                ref = (String) i.next();

        }
        if (getAll())
            args.add("--all");
        return args;
    }

    public Push setRefs(Collection refs) {
        this.refs = refs;
        return this;
    }

    public Push setRefspecs(Collection refspecs) {
        this.refspecs = refspecs;
        return this;
    }

    public Push setRemote(String remote) {
        this.remote = remote;
        return this;
    }

    public Push setAll(boolean all) {
        this.all = all;
        return this;
    }

    private Collection getRefs() {
        return refs;
    }

    private Collection getRefspecs() {
        return refspecs;
    }

    private String getRemote() {
        return remote;
    }

    private Collection refs;
    private Collection refspecs;
    private String remote;
    private boolean all;

    private boolean getAll() {
        return all;
    }
}

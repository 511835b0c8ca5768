/*
 * Builds git fetch from a remote, with branch refspecs and raw ref strings, plus an optional
 * --append. Words go in the order remote, resolved refspecs, raw refs, --append. A null remote or
 * a null collection is skipped.
 */
package git.command;

import app.repo.ops.BranchName;

import java.io.File;
import java.util.Collection;
import java.util.Iterator;

public class FetchRefs extends StatusCommand {
    public FetchRefs(GitRunner runner, File directory) {
        super(runner, directory, "fetch");
    }

    @Override
    protected Arguments addArgs(Arguments args) {
        args.add(getRemote());
        if (getRefspecs() != null) {
            BranchName branch;
            // The loop's update clause runs after the body assigns branch, so each element is cast
            // to BranchName, resolved, and its value added. An element of another type throws
            // ClassCastException.
            for (Iterator i = getRefspecs().iterator(); i.hasNext(); args.add(branch.resolve().getValue()))
                branch = (BranchName) i.next();

        }
        if (getRefs() != null) {
            String refId;
            // Each element must be a String; the elements are appended unchanged, in the
            // collection's iteration order.
            for (Iterator i = getRefs().iterator(); i.hasNext(); args.add(refId))
                refId = (String) i.next();

        }
        if (getAppend())
            args.add("--append");
        return args;
    }

    public FetchRefs setRemote(String remote) {
        this.remote = remote;
        return this;
    }

    public FetchRefs setRefspecs(Collection refspecs) {
        this.refspecs = refspecs;
        return this;
    }

    public FetchRefs setAppend(boolean append) {
        this.append = append;
        return this;
    }

    public FetchRefs setRefs(Collection refs) {
        this.refs = refs;
        return this;
    }

    private String getRemote() {
        return remote;
    }

    private Collection getRefspecs() {
        return refspecs;
    }

    private boolean getAppend() {
        return append;
    }

    private Collection getRefs() {
        return refs;
    }

    private String remote;
    private boolean append;
    private Collection refspecs;
    private Collection refs;
}

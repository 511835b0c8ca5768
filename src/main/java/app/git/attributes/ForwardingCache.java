/*
 * Wraps another revision editor but answers property and empty-path queries itself with empty
 * results. The edit-completion calls go to the delegate, and so do handler lookups for non-null
 * branches. A null branch yields BranchWriter.NONE without calling the delegate.
 */
package app.git.attributes;

import app.repo.ops.Branch;

import app.errors.RepoException;

import java.util.Collections;
import java.util.Set;

public class ForwardingCache implements RevisionEditor {
    private final RevisionEditor delegate;

    public ForwardingCache(RevisionEditor delegate) {
        this.delegate = delegate;
    }

    public PropertyMap loadProperties(Branch branch, long revision) {
        return new PropertyMap();
    }

    public Set getEmptyPaths(Branch branch, long revision) {
        // The set returned here is the shared immutable empty set, so callers cannot add to it.
        return Collections.EMPTY_SET;
    }

    public void finishEdit() {
        delegate.finishEdit();
    }

    public void closeEdit() {
        delegate.closeEdit();
    }

    public NodeBinding getHandler(Branch branch) throws RepoException {
        if (branch == null) {
            return BranchWriter.NONE;
        }
        return delegate.getHandler(branch);
    }
}

/*
 * Turns a branch and a revision number into a ref name: the branch path is bound under the
 * refs/svn/attic/ prefix, and the revision is appended as a last segment.
 */
package org.tmatesoft.translator.sync;

import app.soldevel.Layout;
import app.soldevel.RevisionResolver;
import app.repo.ops.Branch;
import app.repo.ops.BranchName;

class AtticRefResolver implements RevisionResolver {

    static final String ATTIC_PREFIX = "refs/svn/attic/";

    private final RepositoryContext repository;

    public AtticRefResolver(RepositoryContext repository) {
        this.repository = repository;
    }

    @Override
    public BranchName resolve(Layout layout, Branch branch, long revisionNumber) {
        BranchName ref = repository.makeBinding(branch.getPath(), ATTIC_PREFIX).toRef();
        // For revision 42 the result is the bound ref's string form followed by "/42".
        return BranchName.fromFullName(ref + "/" + revisionNumber);
    }
}

/*
 * Callbacks for visiting a named branch in a repository, either directly or as a copy tied to a
 * marker ref, with a flag for moves.
 */
package app.bridge.fetch;

import app.soldevel.RepoContext;
import app.repo.ops.BranchName;
import app.repo.ops.ObjectRef;
import app.errors.RepoException;

public interface EditDriver {

    void visit(RepoContext repo, BranchName fullName) throws RepoException;

    void visitCopy(RepoContext repo, BranchName fullName, ObjectRef marker, boolean move) throws RepoException;
}

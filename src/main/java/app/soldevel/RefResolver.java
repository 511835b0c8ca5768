/*
 * Abstracts reading and rewriting the entry that a branch name points to, either at another name
 * or at a branch, with separate lock and unlock calls. Every operation reports failure as a
 * RepoException.
 */
package app.soldevel;

import app.errors.RepoException;
import app.repo.ops.Branch;
import app.repo.ops.BranchName;
import app.repo.ops.EntryKind;

public interface RefResolver {

    BranchName resolveName(BranchName branchName) throws RepoException;

    EntryKind getObjectType(BranchName branchName) throws RepoException;

    void remove(BranchName branchName) throws RepoException;

    void setObject(BranchName branchName, EntryKind entryKind, BranchName other) throws RepoException;

    void setObjectByRef(BranchName branchName, EntryKind entryKind, Branch branch) throws RepoException;

    void lock(BranchName branchName) throws RepoException;

    void unlock(BranchName branchName) throws RepoException;

}

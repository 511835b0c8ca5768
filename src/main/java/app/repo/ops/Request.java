/*
 * Declares the state that a commit-rewrite pass works on: mappings from old commit ids to new
 * ones, parent links, marked and added commits, a head, a lock target, and calls to finish, roll
 * back or reset. In these files, commitWithTree fills it before handing it to a rewrite operation.
 */
package app.repo.ops;

import app.soldevel.RevisionTarget;
import app.errors.RepoException;

import java.util.Collection;

public interface Request
{
    ObjectRef mapCommit(ObjectRef commitId);

    ObjectRef findCommit(ObjectRef commitId);

    boolean isSame(ObjectRef first, ObjectRef second);

    void link(ObjectRef commitId, ObjectRef parentId);

    void replace(ObjectRef sourceCommit, ObjectRef targetCommit);

    void relink(ObjectRef commitId, ObjectRef parentId);

    boolean hasCommit(ObjectRef commitId) throws RepoException;

    void markCommit(ObjectRef commitId);

    void reset();

    ObjectRef getHead();

    void addCommit(ObjectRef commitId);

    void finish() throws RepoException;

    void setDone(boolean isDone);

    void rollback();

    boolean isEmpty();

    boolean isDirty();

    RevisionTarget getLock();

    void setLock(RevisionTarget lockedId);

    Collection getCommits();

}

/*
 * Two-way lookup between an SVN revision on a branch and a commit; DEFAULT holds a shared
 * DefaultRevisionMapper.
 */
package app.soldevel;

import app.repo.ops.Branch;
import app.repo.ops.ObjectRef;

public interface RevisionMapper {

	ObjectRef resolveCommit(Branch branch, long svnRevision);

	void recordCommit(ObjectRef commit, Branch branch, long svnRevision);

	RevisionMapper DEFAULT = new DefaultRevisionMapper();

}

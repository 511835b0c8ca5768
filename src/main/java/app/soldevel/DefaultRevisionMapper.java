/*
 * No-op RevisionMapper: every lookup returns null and recorded commits are discarded.
 */
package app.soldevel;

import app.repo.ops.Branch;
import app.repo.ops.ObjectRef;

class DefaultRevisionMapper implements RevisionMapper
{
	@Override
	public ObjectRef resolveCommit(Branch svnLocation, long revision)
	{
		return null;
	}

	@Override
	public void recordCommit(ObjectRef commitId, Branch branchUrl, long revision)
	{
	}
}

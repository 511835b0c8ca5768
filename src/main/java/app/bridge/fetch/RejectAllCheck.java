/*
 * A commit policy that declines every call, ignoring all of its arguments.
 */
package app.bridge.fetch;

import app.soldevel.CommitInfo;
import app.soldevel.LogEntry;
import app.soldevel.RepoContext;
import app.repo.ops.Branch;

import java.util.List;

class RejectAllCheck implements CommitPolicy
{

	public boolean shouldCommit(RepoContext repository, CommitInfo remote, Branch toEntry, LogEntry commitLog, List unhandledErrors, boolean hasLocalChanges)
	{
		return false;
	}

}

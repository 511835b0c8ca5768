/*
 * Declares a single mapping from a branch name to a DcommitCommand.
 */
package app.soldevel;

import app.repo.ops.BranchName;
import app.repo.ops.DcommitCommand;

public interface BranchMapper
{
	DcommitCommand mapBranch(BranchName branchName);
}

/*
 * Reads and changes the tracking settings of local branches, going through the git-svn
 * configuration that the repository context returns on every call. Lookups return null for names
 * that are not local branches. Re-tracking either takes the location and remote from a branch
 * view's latest fetched commit, or matches a ref against a remote's branch layout. Both paths end
 * in setObjectByRef, which checks the branch is local and then writes the tracking entry.
 */
package app.soldevel;

import app.errors.RepoException;
import app.repo.ops.Branch;
import app.repo.ops.BranchName;
import app.repo.ops.EntryKind;

public class BranchOperations implements RefResolver
{
	private final RepoContext repo;

	public BranchOperations(RepoContext repo)
	{
		this.repo = repo;
	}

	public BranchName resolveName(BranchName branchName)
			throws RepoException
	{
		// Non-branch names short-circuit to null before the config is touched; otherwise the
		// config's tracked name for the branch is returned.
		return branchName.isBranch() == false ? null : getBranchConfig().getBranchTracks(branchName);
	}

	public EntryKind getObjectType(BranchName branchName)
			throws RepoException
	{
		// Same null rule as resolveName, but the result is the branch's remote kind taken from the
		// config.
		return branchName.isBranch() == false ? null : getBranchConfig().getBranchRemote(branchName);
	}

	/**
	 * Restores tracking of a local branch from its latest fetched commit.
	 */
	public void remove(BranchName branchName)
			throws RepoException
	{
		// A non-local name fails here, before any branch view is opened.
		Check.checkWithMessage(branchName.isBranch(), "Branch " + branchName + " is not local");
		BranchSyncState ipb = repo.openBranchView(branchName);
		// Called before the checks below, which read state from this same view.
		ipb.countCommits();

		if (ipb.hasNoCommit()) {
			throw new RepoException("Local branch " + branchName + " has no fetched commits in the history");
		}

		Branch branchUrl = ipb.getBranch();
		BranchEntry remote = ipb.getRemote();

		if (branchUrl == null || remote == null) {
			throw new RepoException("Bad configuration or latest fetched commit signature");
		}

		// The remote name comes from the fetched entry and the location from the view's branch.
		setObjectByRef(branchName, remote.getRemoteName(), branchUrl);
	}

	public void setObject(BranchName branchName, EntryKind remoteName, BranchName object)
			throws RepoException
	{
		RemoteConfigs layout = repo.getSvnLayout();
		// Picks the branch layout of the named remote, then finds the spec that matches the given
		// ref; no match means the ref cannot be tracked.
		Layout s = layout.getRemote(remoteName).getBranchConfig();
		Branch svnSuffix = s.findSpecForPath(object);

		if (svnSuffix == null) {
			throw new RepoException("Ref " + object + " doesn't match any binding for remote " + remoteName);
		}

		setObjectByRef(branchName, remoteName, svnSuffix);
	}

	public void setObjectByRef(BranchName branchName, EntryKind remoteName, Branch svnUrl)
			throws RepoException
	{
		Check.checkWithMessage(branchName.isBranch(), "Branch " + branchName + " is not local");
		// The location is stored as a ref through svnUrl.toRef(), keyed by the local branch and
		// remote.
		getBranchConfig().setTracking(branchName, remoteName, svnUrl.toRef());
	}

	public void lock(BranchName branchName)
			throws RepoException
	{
		// Untracks without the local-branch check that unlock and setObjectByRef make.
		getBranchConfig().untrackBranch(branchName);
	}

	public void unlock(BranchName branchName)
			throws RepoException
	{
		Check.checkWithMessage(branchName.isBranch(), "Branch " + branchName + " is not local");
		getBranchConfig().removeBranch(branchName);
	}

	private GitSvnConfig getBranchConfig()
			throws RepoException
	{
		// Each call asks the repository context again, so every operation sees the state it
		// currently holds.
		return repo.getSvnState();
	}
}

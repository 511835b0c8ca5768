package app.repo.ops;

import app.errors.RepoException;

/**
 * Told of each ref a sync brings up to date: the SVN remote, the ref and its commit, the commits
 * still pending, the git branch binding and the SVN revision it reached.
 */
public interface SyncCallback {

	/**
	 * Ignores every sync and never throws.
	 */
	SyncCallback DEFAULT = new SyncCallback() {
		public void onSync(EntryKind kind, BranchName svnBranch, ObjectRef commit, long pendingCommits,
				boolean firstSync, Branch gitBranch, long svnRevision, boolean synced, boolean relative) {
		}
	};

	void onSync(EntryKind kind, BranchName svnBranch, ObjectRef commit, long pendingCommits,
			boolean firstSync, Branch gitBranch, long svnRevision, boolean synced, boolean relative)
			throws RepoException;
}

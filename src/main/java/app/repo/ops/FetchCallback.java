package app.repo.ops;

import app.errors.RepoException;

/**
 * Hands each reported ref to the fetcher, which replays its tree onto the reported revision.
 */
class FetchCallback implements SyncCallback {
	final RemoteFetcher fetcher;

	FetchCallback(RemoteFetcher fetcher) {
		this.fetcher = fetcher;
	}

	/**
	 * Only the remote, commit, git branch and SVN revision are used. The other arguments are
	 * ignored.
	 */
	public void onSync(EntryKind kind, BranchName svnBranch, ObjectRef commit, long pendingCommits,
			boolean firstSync, Branch gitBranch, long svnRevision, boolean synced, boolean relative)
			throws RepoException {
		fetcher.fetchAndMerge(kind, commit, gitBranch, svnRevision);
	}
}

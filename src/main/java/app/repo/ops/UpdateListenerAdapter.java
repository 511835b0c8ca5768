/*
 * Forwards sync notifications to a RemoteFetcher's fetchAndMerge, passing only ref, copy, binding
 * and target and dropping the other arguments.
 */
package app.repo.ops;

import app.errors.RepoException;

class UpdateListenerAdapter implements SyncCallback {
	final RemoteFetcher fetcher;

	UpdateListenerAdapter(RemoteFetcher fetcher) {
		this.fetcher = fetcher;
	}

	public void onSync(EntryKind ref, BranchName branch, ObjectRef copy,
			long rev, boolean initialImport, Branch binding, long target,
			boolean legacy, boolean matched) throws RepoException {
		fetcher.fetchAndMerge(ref, copy, binding, target);
	}
}

/*
 * Sync callback that passes each reported branch and revision, together with the fixed
 * working-copy ref, to EmptyDirectoryTask.createDirectories.
 */
package app.repo.ops;

import app.soldevel.RefName;

import app.errors.RepoException;

class EmptyDirectoryCallback implements SyncCallback {
	final EmptyDirectoryTask task;
	final RefName ref;
	
	EmptyDirectoryCallback(EmptyDirectoryTask task, RefName ref) {
		this.task = task;
		this.ref = ref;
	}
	
	@Override
	public void onSync(EntryKind kind, BranchName svnBranch,
			ObjectRef commit, long mergeParentRev, boolean mergeParentAvailable,
			Branch gitBranch, long svnRevision, boolean gitHead, boolean artificiallyCreated) throws RepoException {
		// Events without a branch have nothing to scan, so they are skipped.
		if (gitBranch == null) {
			return;
		}
		task.createDirectories(gitBranch, svnRevision, ref);
	}
}

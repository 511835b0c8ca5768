package app.repo.ops;

import app.soldevel.ExternalBuilder;
import app.soldevel.RepoContext;
import app.errors.RepoException;

/**
 * Fills the submodule definition from the ref the nested repository reports, and marks in the
 * one-element array that it has done so.
 */
class ReconfigureCallback implements SyncCallback {
	final SvnSubmoduleWriter writer;
	final ExternalBuilder builder;
	final StatusType status;
	final String name;
	final RepoContext nested;
	/**
	 * A one-element array, so the caller can read the flag after the sync returns. If fillConfig
	 * throws, the flag is not set.
	 */
	final boolean[] written;

	ReconfigureCallback(SvnSubmoduleWriter writer, ExternalBuilder builder, StatusType status,
			String name, RepoContext nested, boolean[] written) {
		this.writer = writer;
		this.builder = builder;
		this.status = status;
		this.name = name;
		this.nested = nested;
		this.written = written;
	}

	public void onSync(EntryKind kind, BranchName svnBranch, ObjectRef commit, long pendingCommits,
			boolean firstSync, Branch gitBranch, long svnRevision, boolean synced, boolean relative)
			throws RepoException {
		// svnBranch, commit, firstSync, synced and relative are not passed on.
		writer.fillConfig(builder, status, kind, pendingCommits, gitBranch, svnRevision, name, nested);
		written[0] = true;
	}
}

package app.repo.ops;

import app.soldevel.RepoContext;
import app.soldevel.RevisionTarget;

import app.errors.RepoException;

/**
 * The operations that change a repository's working tree, refs and configuration during a sync,
 * on top of the file-system access checks.
 */
public interface FetchOptions extends FileSystemOps, CommitStrategy {

	/**
	 * Unlike SyncBackend, every call here takes the RepoContext itself, not its work tree.
	 */
	void initialize(RepoContext repository) throws RepoException;

	void reset(RepoContext repository, String entry) throws RepoException;

	void copyConfig(RepoContext repository, RepoContext other) throws RepoException;

	void configure(RepoContext repository, boolean separateRemote, boolean newRemote) throws RepoException;

	void cleanup(RepoContext repository) throws RepoException;

	void rebase(RepoContext repository, RevisionTarget target, ObjectRef oldHead, ObjectRef newHead)
			throws RepoException;

	void resetIndex(RepoContext repository, RevisionTarget target, boolean resetTouched) throws RepoException;

}

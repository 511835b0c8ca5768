/*
 * Contract for an index from revision numbers to commit ids. Callers can read the first and last
 * entries, query within a start and end bound, record a commit at a revision, list all revisions
 * or the commits in a range, and clear the whole index.
 */
package app.soldevel;

import app.errors.RepoException;
import app.repo.ops.ObjectRef;

import java.util.List;

public interface HistoryIndex
{
	long getFirstRevision()
			throws RepoException;

	long getLastRevision()
			throws RepoException;

	ObjectRef getFirstCommit()
			throws RepoException;

	ObjectRef getCommitAtOrAfter(long revision)
			throws RepoException;

	ObjectRef getFirstCommitBetween(long start, long end)
			throws RepoException;

	ObjectRef getCommitBetween(long start, long end)
			throws RepoException;

	long getFirstRevisionBetween(long start, long end)
			throws RepoException;

	long getLastRevisionBetween(long start, long end)
			throws RepoException;

	/**
	 * Returns whether the commit was recorded.
	 */
	boolean recordCommit(ObjectRef commitId, long revision)
			throws RepoException;

	long[] getAllRevisions()
			throws RepoException;

	/**
	 * Holds the commit ids of the revisions between start and end.
	 */
	List getCommitsBetween(long start, long end)
			throws RepoException;

	void clear()
			throws RepoException;
}

package app.repo.ops;

import java.util.List;

import org.eclipse.jgit.revwalk.RevCommit;

/**
 * The state of a push to SVN: the commits still to send (the last one goes next), the commits
 * that start and end the pushed part, and the SVN revisions at either end.
 */
class PushRange {
	/**
	 * Commits are taken from the end. An empty list means nothing is left to push.
	 */
	final List commits;
	final int limit;
	final RevCommit start;
	final RevCommit end;
	final long startRevision;
	final boolean inclusive;
	/** -1 while nothing has been committed yet. */
	final long endRevision;
	final Request filter;

	PushRange(List commits, int limit, RevCommit start, RevCommit end, long startRevision,
			boolean inclusive, long endRevision, Request filter) {
		this.commits = commits;
		this.limit = limit;
		this.start = start;
		this.end = end;
		this.startRevision = startRevision;
		this.inclusive = inclusive;
		this.endRevision = endRevision;
		this.filter = filter;
	}

	boolean hasMore() {
		return !commits.isEmpty();
	}

	RevCommit lastCommit() {
		// Call only while hasMore() is true. On an empty list, get(-1) throws
		// IndexOutOfBoundsException.
		return (RevCommit) commits.get(commits.size() - 1);
	}

	boolean isRevisionBound() {
		return endRevision != -1L;
	}
}

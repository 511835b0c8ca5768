/*
 * Opens a LogEntryCursor over startRev..endRev, capped at the repository's latest revision. The
 * head is fetched only when latestRevision is -1, then cached, so later open calls reuse it and do
 * not see newer commits. Any other value passed in is used as the head without asking the server.
 */
package app.svn.log;

import app.soldevel.RepoAccess;
import app.repo.ops.RevisionLocator;

import app.errors.RepoException;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.io.SVNRepository;

public class RevisionRangeSource implements CommitHistory {

	private final RepoAccess connector;
	private final long startRev;
	private final long endRev;
	private final long pageSize;
	private final RevisionLocator target;
	private long latestRevision;

	public RevisionRangeSource(RepoAccess connector, long startRev, long endRev, long pageSize,
			RevisionLocator target, long latestRevision) {
		this.connector = connector;
		this.startRev = startRev;
		this.endRev = endRev;
		this.pageSize = pageSize;
		this.target = target;
		this.latestRevision = latestRevision;
	}

	public CommitCursor open() throws RepoException {
		long head;
		try {
			SVNRepository repo = connector.createRepository(target.getLocation(), true);
			head = latestRevisionOf(repo);
		} catch (SVNException ex) {
			throw RepoException.wrap(ex);
		}
		// Example: endRev 1000 with head 850 gives a cursor that ends at 850.
		return new LogEntryCursor(connector, startRev, Math.min(head, endRev), pageSize, target);
	}

	private long latestRevisionOf(SVNRepository repo) throws SVNException {
		if (latestRevision == -1) {
			latestRevision = repo.getLatestRevision();
		}
		return latestRevision;
	}
}

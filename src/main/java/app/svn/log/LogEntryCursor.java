/*
 * Pages through SVN log entries from nextStart to endRev and acts as its own log handler. Each
 * fetch requests up to pageSize + 1 entries, handleLogEntry collects them into the buffer, and
 * hasNext and next refill it when empty.
 */
package app.svn.log;

import app.soldevel.RepoAccess;
import app.repo.ops.RevisionLocator;

import app.errors.RepoException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.tmatesoft.svn.core.ISVNLogEntryHandler;
import org.tmatesoft.svn.core.SVNLogEntry;

class LogEntryCursor implements CommitCursor, ISVNLogEntryHandler {

	private final RepositoryLogFetcher fetcher;
	private final RevisionLocator target;
	private final List buffer;
	private Iterator bufferIterator;
	private final long endRev;
	private long nextStart;
	private final long pageSize;
	private long lastSeen;

	public LogEntryCursor(RepoAccess connector, long startRev, long endRev, long pageSize, RevisionLocator target) {
		this.fetcher = new RepositoryLogFetcher(connector, target.getLocation());
		this.endRev = endRev;
		this.nextStart = startRev;
		this.pageSize = pageSize;
		this.target = target;
		this.buffer = new ArrayList();
		this.bufferIterator = buffer.iterator();
		this.lastSeen = this.nextStart - 1;
	}

	public boolean hasNext() throws RepoException {
		ensureBuffered();
		return bufferIterator.hasNext();
	}

	public SVNLogEntry next() throws RepoException {
		ensureBuffered();
		return (SVNLogEntry) bufferIterator.next();
	}

	public void handleLogEntry(SVNLogEntry logEntry) {
		if (logEntry != null) {
			long revision = logEntry.getRevision();
			if (lastSeen < revision) {
				lastSeen = revision;
			}
			buffer.add(logEntry);
		}
	}

	private void ensureBuffered() throws RepoException {
		// Stops once entries are buffered, the range is used up, or a fetch returns nothing.
		while (bufferExhausted() && nextStart <= endRev && fetchPage()) {
			// Keep fetching pages until data is available.
		}
	}

	private boolean bufferExhausted() {
		return !bufferIterator.hasNext();
	}

	private boolean fetchPage() throws RepoException {
		long start = currentStart();
		buffer.clear();
		fetcher.fetchLog(start, endRev, pageSize + 1, this);
		advanceStart();
		// A new iterator is taken after the fetch, since an ArrayList iterator fails once the list
		// has changed under it.
		bufferIterator = buffer.iterator();
		return buffer.size() > 0;
	}

	private void advanceStart() {
		// Start 10, pageSize 100 and a last entry at 500 give max(111, 501) = 501; with no later
		// entry, the start moves by pageSize + 1.
		nextStart = Math.max(nextStart + pageSize + 1, lastSeen + 1);
	}

	private long currentStart() {
		return nextStart;
	}
}

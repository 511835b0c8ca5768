/*
 * Converts each raw SVN log entry from an inner cursor into a LogEntry whose path map holds only
 * changes inside basePath, with paths made relative to it. The author identity comes from
 * identityFactory and the entry's date. A negative revision is rejected.
 */
package app.svn.log;

import app.author.LogOptions;
import app.soldevel.Check;
import app.soldevel.LogEntry;
import app.soldevel.NodeInfo;
import app.soldevel.PathMapEntry;
import app.soldevel.PathUtils;
import app.repo.ops.SvnUrl;

import app.errors.RepoException;

import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.jgit.lib.PersonIdent;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.SVNLogEntryPath;

class ChangeSetReader implements CommitCursor {

	private final CommitCursor inner;
	private final String basePath;
	private final long startRevision;
	private final SvnUrl repoUrl;
	private final String domain;
	private final LogOptions identityFactory;

	public ChangeSetReader(CommitCursor inner, String basePath, long startRevision, SvnUrl repoUrl, String domain,
			LogOptions identityFactory) {
		this.inner = inner;
		this.basePath = basePath;
		this.startRevision = startRevision;
		this.repoUrl = repoUrl;
		this.domain = domain;
		this.identityFactory = identityFactory;
	}

	public boolean hasNext() throws RepoException {
		return inner.hasNext();
	}

	public LogEntry next() throws RepoException {
		SVNLogEntry entry = (SVNLogEntry) inner.next();
		if (entry == null) {
			return null;
		}
		long revision = entry.getRevision();
		Map changedPaths = entry.getChangedPaths();
		String rawAuthor = entry.getAuthor();
		Date rawDate = entry.getDate();
		String message = entry.getMessage();

		if (revision < 0) {
			throw new RepoException("Invalid log entry received from the server: its revision is set to " + revision);
		}

		PathMapEntry pathMap = new PathMapEntry();
		boolean changed = false;
		for (Iterator i = changedPaths.keySet().iterator(); i.hasNext();) {
			String fullRef = (String) i.next();
			SVNLogEntryPath changeRecord = (SVNLogEntryPath) changedPaths.get(fullRef);
			// The leading slash is removed so the path compares with basePath; paths under
			// basePath become relative to it.
			String refName = PathUtils.stripLeadingSlash(fullRef);
			String lastPart;
			if (PathUtils.isPathPrefix(refName, basePath, false)) {
				lastPart = PathUtils.removePathPrefix(basePath, refName);
			} else if (PathUtils.isPathPrefix(basePath, refName, false)) {
				if (changeRecord.getCopyPath() != null) {
					// an ancestor of the base path was copied
					lastPart = "";
				} else {
					continue;
				}
			} else {
				continue;
			}
			String copyPath1 = changeRecord.getCopyPath();
			long copyRevision = changeRecord.getCopyRevision();
			boolean skipped = false;
			if (copyPath1 != null) {
				copyPath1 = PathUtils.stripLeadingSlash(copyPath1);
				// A copy source is kept, relative to basePath, only when it was copied at or after
				// startRevision from inside basePath. Otherwise the node is marked skipped and the
				// whole entry changed.
				if (copyRevision >= startRevision && PathUtils.isPathPrefix(copyPath1, basePath, false)) {
					copyPath1 = PathUtils.removePathPrefix(basePath, copyPath1);
				} else {
					changed = true;
					skipped = true;
				}
			}
			NodeInfo info = new NodeInfo(lastPart, revision, copyPath1, copyRevision, changeRecord.getType(), false);
			info.setSkipped(skipped);
			pathMap.addRange(info);
		}

		// A missing date falls back to the epoch so the identity lookup still gets a date.
		Date commitDate = rawDate != null ? rawDate : new Date(0);
		PersonIdent author = identityFactory.getIdent(rawAuthor, domain, commitDate);
		Check.requireNonNull(author);
		LogEntry logEntry = new LogEntry(revision, pathMap, author, message, repoUrl, domain);
		logEntry.setChanged(changed);
		return logEntry;
	}
}

/*
 * Builds a pushable LogEntry source over a revision range, read in pages of DEFAULT_BATCH (100)
 * entries; each page request asks for one more, 101.
 */
package app.svn.log;

import app.author.LogOptions;
import app.soldevel.RepoAccess;
import app.repo.ops.RevisionLocator;
import app.repo.ops.SvnUrl;

public class LogRequest extends PushableSourceBase {

	private static final long DEFAULT_BATCH = 100;

	public LogRequest(RepoAccess connector, long startRev, long endRev, RevisionLocator target,
		SvnUrl repoUrl, String domain, String basePath, long startRevision, long latestRevision,
		LogOptions identityFactory) {
		super(new RevisionRangeSource(connector, startRev, endRev, DEFAULT_BATCH, target, latestRevision),
			basePath, startRevision, repoUrl, domain, identityFactory);
	}
}

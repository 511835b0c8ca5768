/*
 * Each open call opens the underlying history, converts its raw entries into LogEntry objects with
 * a ChangeSetReader, and wraps that in a PushStack. Items pushed back are therefore already
 * converted and are returned before the reader's next ones.
 */
package app.svn.log;

import app.author.LogOptions;
import app.repo.ops.SvnUrl;

import app.errors.RepoException;

public class PushableSourceBase implements PushableSource {
	
	private final CommitHistory source;
	private final String basePath;
	private final long startRevision;
	private final SvnUrl repoUrl;
	private final String domain;
	private final LogOptions identityFactory;
	
	public PushableSourceBase(CommitHistory source, String basePath, long startRevision,
	SvnUrl repoUrl, String domain, LogOptions identityFactory) {
		this.source = source;
		this.basePath = basePath;
		this.startRevision = startRevision;
		this.repoUrl = repoUrl;
		this.domain = domain;
		this.identityFactory = identityFactory;
	}

	public LogIterator open() throws RepoException {
		ChangeSetReader logs = new ChangeSetReader(
			source.open(), basePath, startRevision,
			repoUrl, domain, identityFactory);
		return new PushStack(logs);
	}
}

/*
 * Runs the SVN log for one target URL over a revision range and feeds each entry to a handler. If
 * the target path is not found, it asks the repository root for the revision in which the target
 * was deleted within the range, then logs up to the revision before that. Each step opens its own
 * SVNRepository through the connector.
 */
package app.svn.log;

import app.soldevel.Check;
import app.soldevel.PathUtils;
import app.soldevel.RepoAccess;
import app.repo.ops.SvnUrl;

import app.errors.RepoException;

import org.tmatesoft.svn.core.ISVNLogEntryHandler;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.io.SVNRepository;

public class RepositoryLogFetcher {

	private final RepoAccess connector;
	private final SvnUrl target;

	public RepositoryLogFetcher(RepoAccess connector, SvnUrl target) {
		this.connector = connector;
		this.target = target;
	}

	public void fetchLog(long startRevision, long endRevision, long maxCount, ISVNLogEntryHandler entryHandler)
			throws RepoException {
		SVNRepository repo = openRepository(target);
		fetchWithFallback(repo, startRevision, endRevision, maxCount, entryHandler);
	}

	private void fetchWithFallback(SVNRepository repo, long startRevision, long endRevision, long maxCount,
			ISVNLogEntryHandler entryHandler) throws RepoException {
		try {
			logRange(repo, startRevision, endRevision, maxCount, entryHandler);
		} catch (SVNException ex) {
			// Only FS_NOT_FOUND triggers the fallback; every other SVN error is wrapped and
			// rethrown.
			if (isNotFound(ex)) {
				fetchBeforeDeletion(startRevision, endRevision, maxCount, entryHandler);
			} else {
				throw RepoException.wrap(ex);
			}
		}
	}

	private SVNRepository openRepository(SvnUrl url) {
		return connector.createRepository(url, true);
	}

	private void fetchBeforeDeletion(long startRevision, long endRevision, long maxCount,
			ISVNLogEntryHandler entryHandler) throws RepoException {
		SVNRepository rootRepo = openRepository(target);
		SvnUrl rootLocation = getRootLocation(rootRepo);
		long deleted = findDeletedRevision(rootLocation, target, startRevision, endRevision);
		// A deletion at the start revision leaves nothing to log, so the handler receives no
		// entries.
		if (deleted == startRevision) {
			return;
		}
		SVNRepository prevRepo = openRepository(target);
		// Example: a range of 10..50 with the target deleted in 30 logs 10..29.
		fetchLogs(prevRepo, startRevision, deleted - 1, maxCount, entryHandler);
	}

	private long findDeletedRevision(SvnUrl rootLocation, SvnUrl target, long startRevision, long endRevision)
			throws RepoException {
		String repoPath = buildRepoPath(rootLocation, target);
		SVNRepository rootRepository = openRepository(rootLocation);
		try {
			return rootRepository.getDeletedRevision(repoPath, startRevision, endRevision);
		} catch (SVNException ex) {
			throw RepoException.wrap(ex);
		}
	}

	private static void fetchLogs(SVNRepository repo, long startRevision, long endRevision, long maxCount,
			ISVNLogEntryHandler entryHandler) throws RepoException {
		try {
			logRange(repo, startRevision, endRevision, maxCount, entryHandler);
		} catch (SVNException ex) {
			throw RepoException.wrap(ex);
		}
	}

	private static void logRange(SVNRepository repo, long startRevision, long endRevision, long maxCount,
			ISVNLogEntryHandler entryHandler) throws SVNException {
		// The empty path logs the target itself, with changed paths and strict node history,
		// stopping after maxCount entries.
		repo.log(new String[] { "" }, startRevision, endRevision, true, true, maxCount, entryHandler);
	}

	private static String buildRepoPath(SvnUrl rootLocation, SvnUrl target) {
		String rootPath = rootLocation.getPath();
		String targetPath = target.getPath();
		// The target must lie under the repository root. The returned path is relative to the root
		// because the deletion lookup runs on a repository opened at the root.
		Check.check(PathUtils.isPathPrefix(targetPath, rootPath, true));
		return PathUtils.relativize(rootPath, targetPath);
	}

	private static SvnUrl getRootLocation(SVNRepository repo) throws RepoException {
		SVNURL rootEntry;
		try {
			// Passing true lets SVNKit connect to the server if the root is not yet known.
			rootEntry = repo.getRepositoryRoot(true);
		} catch (SVNException ex) {
			throw RepoException.wrap(ex);
		}
		return SvnUrl.wrap(rootEntry);
	}

	private static boolean isNotFound(SVNException ex) {
		return ex.getErrorMessage().getErrorCode() == SVNErrorCode.FS_NOT_FOUND;
	}
}

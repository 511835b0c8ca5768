/*
 * Runs SVN operations for a single remote, combining its BranchEntry, the RepoContext that stores
 * per-remote state, and the RepoAccess that opens SVNRepository handles. Cached facts, the
 * repository root, the UUID and the last fetched revision, are read through a freshly loaded
 * RepoConfig. When the stored value is missing they are asked from the server and may be written
 * back. Repository handles are opened on the remote's head URL, or on a path appended to it, with
 * a flag choosing whether a cached handle may be used. createFetcher gathers the root, head, tail
 * revision, UUID and relative path into a LogRequest.
 */
package app.soldevel;

import app.author.LogOptions;
import app.errors.ConfigException;
import app.errors.RepoException;
import app.repo.ops.BranchName;
import app.repo.ops.Branch;
import app.repo.ops.EntryKind;
import app.repo.ops.RevisionLocator;
import app.repo.ops.SvnUrl;
import app.svn.log.LogRequest;
import app.svn.log.PushableSource;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;

import org.eclipse.jgit.errors.ConfigInvalidException;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.util.SVNPathUtil;
import org.tmatesoft.svn.core.io.SVNRepository;

public class CommitInfo {
	private final BranchEntry remoteConfig;
	private final RepoContext configSource;
	private final RepoAccess repoProvider;

	public CommitInfo(BranchEntry remoteConfig, RepoContext configSource,
			RepoAccess repoProvider) {
		this.configSource = configSource;
		this.remoteConfig = remoteConfig;
		this.repoProvider = repoProvider;
	}

	public EntryKind getRemoteName() {
		return remoteConfig.getRemoteName();
	}

	public BranchEntry getRemoteConfig() {
		return remoteConfig;
	}

	public SvnUrl getUrl() {
		return remoteConfig.getUrlHead();
	}

	public long getLatestRevision() throws RepoException {
		return fetchLatestRevision(true);
	}

	/**
	 * In compatibility mode a missing saved revision is worked out from the local branches;
	 * otherwise the saved value, possibly -1, is returned as is.
	 */
	public long getLastFetchedRevision() throws RepoException {
		return findLastFetchedRevision(configSource.isCompatibilityMode());
	}

	public String getUuid() throws RepoException {
		return fetchUuid(true);
	}

	/**
	 * A rewriteUUID set on the remote always wins. Otherwise resolveUuid returns the stored UUID;
	 * without one, useCache false gives null, and useCache true asks the server and saves the
	 * answer.
	 */
	public String fetchUuid(boolean useCache) throws RepoException {
		String remoteRewriteUuid = remoteConfig.getRewriteUuid();
		if (remoteRewriteUuid != null)
			return remoteRewriteUuid;
		return resolveUuid(true, useCache);
	}

	/**
	 * Every call builds and loads a new RepoConfig, so values saved by earlier calls are seen, and
	 * both checked load failures become RepoException.
	 */
	public RepoConfig loadConfig() throws RepoException {
		RepoConfig remoteState = new RepoConfig(configSource, getRemoteName());
		try {
			remoteState.load();
			return remoteState;
		} catch (IOException e) {
			throw RepoException.wrap(e);
		} catch (ConfigInvalidException e) {
			throw RepoException.wrap(e);
		}
	}

	/**
	 * Any failure to reach the server yields false
	 * rather than an exception.
	 */
	public boolean canConnect() {
		try {
			getRepository().testConnection();
			return true;
		} catch (SVNException e) {
			return false;
		}
	}

	public SvnUrl getHeadCommit() throws RepoException {
		return Check.requireNonNull(resolveHead(true, true));
	}

	/**
	 * Returns the smallest last revision across all local branches, or -1 when there are none;
	 * branches at r12 and r7 give 7.
	 */
	public long getMinRevision() throws RepoException {
		Collection allLocalBranches = configSource.listWorkingFiles();
		long minimalMinRevision = -1;
		for (Iterator i = allLocalBranches.iterator(); i.hasNext();) {
			BranchName entry = (BranchName) i.next();
			HistoryIndex revInfo = getRevisionInfo(entry);
			long branchMinRevision = revInfo.getLastRevision();
			if (minimalMinRevision == -1 || minimalMinRevision > branchMinRevision)
				minimalMinRevision = branchMinRevision;
		}
		return minimalMinRevision;
	}

	public String getRelativeUrl() throws RepoException {
		return getRelativePath(getHeadCommit());
	}

	/**
	 * The saved value is the lower of the branches and tags maxima, so it reads -1 if either is
	 * unset. On -1 with considerPrevious, it takes the highest first revision over local branches
	 * that match this remote's layout. A value found that way is saved through
	 * ensureFetchedRevision. That call passes false, so it cannot come back into this scan.
	 */
	public long findLastFetchedRevision(boolean considerPrevious)
			throws RepoException {
		RepoConfig state = loadConfig();
		long branchesRev = state.getBranchesMaxRev();
		long tagsRev = state.getTagsMaxRev();
		long savedMaxRev = Math.min(branchesRev, tagsRev);
		if (savedMaxRev != -1 || !considerPrevious)
			return savedMaxRev;

		long maxRev = -1;
		Collection allLocalBranches = configSource.listWorkingFiles();
		for (Iterator i = allLocalBranches.iterator(); i.hasNext();) {
			BranchName entry = (BranchName) i.next();
			if (remoteConfig.getBranchConfig().findSpecForPath(entry) == null)
				continue;
			HistoryIndex revInfo = getRevisionInfo(entry);
			long firstRev = revInfo.getFirstRevision();
			if (maxRev < firstRev)
				maxRev = firstRev;
		}

		if (maxRev != -1)
			ensureFetchedRevision(maxRev);

		return maxRev;
	}

	/**
	 * A stored root is reused only if it is an ancestor of the head URL; otherwise, unless
	 * silentLookup is false (which returns null), the root is asked from the server. The fetched
	 * root is saved only when useCache is true and a head URL is configured.
	 */
	public SvnUrl resolveHead(boolean useCache, boolean silentLookup)
			throws RepoException {
		boolean allowWrite = useCache && hasRemoteHead();
		RepoConfig state = loadConfig();
		SvnUrl rootCfgValue = state.getReposRoot();
		if (rootCfgValue != null
				&& SVNPathUtil.isAncestor(rootCfgValue.toString(),
						remoteConfig.getUrlHead().toString()))
			return rootCfgValue;

		if (!silentLookup)
			return null;

		SvnUrl originRootUrl = fetchRepositoryRoot();
		if (allowWrite) {
			state.setReposRoot(originRootUrl);
			state.save();
		}
		return originRootUrl;
	}

	private boolean hasRemoteHead() {
		return remoteConfig.getUrlConfig().getHeadUrl() != null;
	}

	public void rebaseConfig() throws RepoException {
		RepoConfig state = loadConfig();
		state.removeReposRoot();
		state.save();
	}

	public long fetchLatestRevision(boolean useCache) throws RepoException {
		SVNRepository repository = getCachedRepository(useCache);
		try {
			return repository.getLatestRevision();
		} catch (SVNException e) {
			throw RepoException.wrap(e);
		}
	}

	/**
	 * Does nothing when the server gives no UUID, stores it when none is saved yet, and throws
	 * when the saved and server values differ.
	 */
	public void validateUuid() throws RepoException {
		RepoConfig state = loadConfig();
		String cfgValue = state.getUuid();
		String repoValue = fetchRemoteUuid();
		if (repoValue == null)
			return;

		if (cfgValue == null) {
			state.setUuid(repoValue);
			state.save();
		} else if (!repoValue.equals(cfgValue))
			throw new RepoException(
					"UUID mismatch: an attempt to work with bad repository");
	}

	public String fetchRemoteUuid() throws RepoException {
		SVNRepository repository = getRepository();
		try {
			return repository.getRepositoryUUID(true);
		} catch (SVNException e) {
			throw RepoException.wrap(e);
		}
	}

	public void compactConfig() throws RepoException {
		RepoConfig state = loadConfig();
		state.removeUuid();
		state.save();
	}

	public SVNRepository getRepository() {
		return getCachedRepository(true);
	}

	public SVNRepository getUncachedRepository() {
		return getCachedRepository(false);
	}

	/**
	 * SVNRepository.info on the empty path gives null when nothing exists there at that revision,
	 * so this tests the URL itself at that revision.
	 */
	public boolean hasRevision(SvnUrl url, long revision, boolean useCache)
			throws RepoException {
		SVNRepository repository = openRepository(url, useCache);
		try {
			return repository.info("", revision) != null;
		} catch (SVNException exp) {
			throw RepoException.wrap(exp);
		}
	}

	public SVNRepository getRepositoryForPath(String relPath, boolean wholePath)
			throws ConfigException {
		return openRepository(getUrl().appendPath(relPath, false), wholePath);
	}

	public SVNRepository getRepositoryForBranch(Branch branch, boolean wholePath)
			throws ConfigException {
		return openRepository(getUrl().appendPath(branch.getPath(), false),
				wholePath);
	}

	public SVNRepository openRepository(SvnUrl repositoryURL, boolean useCache) {
		return repoProvider.createRepository(repositoryURL, useCache);
	}

	public HistoryIndex getRevisionInfo(BranchName refName) {
		return getRevisionInfoAt(refName, true);
	}

	/**
	 * A failure to get the UUID is swallowed and RefRevisions is built with a null UUID instead.
	 */
	public HistoryIndex getRevisionInfoAt(BranchName refName, boolean useCache) {
		String uuid;
		try {
			uuid = fetchUuid(useCache);
		} catch (RepoException e) {
			uuid = null; // remain -- silent
		}
		return new RefRevisions(configSource, uuid, refName.getName());
	}

	/**
	 * Gives the decoded head URL relative to baseRef; with getRelativeUrl the base is the
	 * repository root, so a head at root/trunk gives "trunk".
	 */
	public String getRelativePath(SvnUrl baseRef) {
		return SVNPathUtil.getRelativePath(baseRef.getDecoded(), getUrl()
				.getDecoded());
	}

	/**
	 * Only moves the saved revision forward: with r50 saved, a request for r40 does nothing and
	 * r60 stores 60.
	 */
	public void ensureFetchedRevision(long revision) throws RepoException {
		long lastFetchedRevision = findLastFetchedRevision(false);
		if (lastFetchedRevision >= revision)
			return;

		storeFetchedRevision(revision);
	}

	/**
	 * Branches and tags maxima get the same value, so the minimum read back by
	 * findLastFetchedRevision equals it.
	 */
	public void storeFetchedRevision(long revision) throws RepoException {
		Check.getLogger().info(
				"Updating latest fetched revision for svn-remote \""
						+ remoteConfig.getRemoteName() + "\" to r" + revision);
		RepoConfig cfg = new RepoConfig(configSource, remoteConfig
				.getRemoteName());
		try {
			cfg.load();
			cfg.setBranchesMaxRev(revision);
			cfg.setTagsMaxRev(revision);
			cfg.save();
		} catch (ConfigInvalidException exp) {
			throw RepoException.wrap(exp);
		} catch (IOException exp) {
			throw RepoException.wrap(exp);
		}
	}

	public PushableSource createFetcher(long startRev, long endRev, long limit,
			long maxPayload, LogOptions options) throws RepoException {
		SvnUrl urlRoot = getRemoteConfig().getRepositoryRoot();
		SvnUrl headUrl = getRemoteConfig().getUrlHead();
		long tailRevision = getLastFetchedRevision();
		RevisionLocator until;
		// A positive saved revision bounds the log at that revision of the head URL; 0 or -1 means
		// nothing was fetched, so the head is used.
		if (tailRevision > 0)
			until = RevisionLocator.at(headUrl, tailRevision);
		else
			until = RevisionLocator.atHead(headUrl);
		String uuid = getUuid();
		
		return new LogRequest(repoProvider, startRev, endRev, until, 
				urlRoot, uuid, getRelativeUrl(),
				limit, maxPayload, options);
	}

	public void setUuid(String newUuid) throws RepoException {
		RepoConfig state = loadConfig();
		state.setUuid(newUuid);
		state.save();
	}

	private SVNRepository getCachedRepository(boolean force) {
		return openRepository(getUrl(), force);
	}

	private String resolveUuid(boolean silentLookup, boolean doWrite)
			throws RepoException {
		RepoConfig state = loadConfig();
		String cfgValue = state.getUuid();
		if (cfgValue != null)
			return cfgValue;

		if (!doWrite)
			return null;

		String remoteUuid = fetchRemoteUuid();
		if (remoteUuid != null && silentLookup) {
			state.setUuid(remoteUuid);
			state.save();
		}
		return remoteUuid;
	}

	private SvnUrl fetchRepositoryRoot() throws RepoException {
		try {
			return SvnUrl.wrap(getRepository().getRepositoryRoot(true));
		} catch (SVNException e) {
			throw RepoException.wrap(e);
		}
	}

}

/*
 * Runs an SvnSubmoduleReader with status checking and a handler bound to this task, the monitor
 * and the working-copy ref, optionally limited to one submodule path. reinitialize rebuilds a
 * submodule whose status is URL_MISMATCH or NO_HEAD. It reads the old repository's single remote
 * to derive the new URL, the eol mode and the log mode. It then moves the old directory aside and
 * runs ConfigTask in a fresh directory at the same path. An OK status is a no-op; any other status
 * is an error.
 */
package app.repo.ops;

import java.io.File;
import java.util.Collection;

import app.soldevel.BranchEntry;
import app.soldevel.Check;
import app.soldevel.ExternalDefinition;
import app.soldevel.IoUtils;
import app.soldevel.RefName;
import app.soldevel.RepoContext;

import app.errors.RepoException;

/**
 * <p>Initializes svn submodules. Also re-initializes submodules whose status shows 
 * a URL mismatch or a missing head.</p>
 */
public class SubmoduleInitializer extends AbstractOperation {
	/**
	 * Null leaves setSubmodulePath uncalled on the reader.
	 */
	private String submodulePath = null;

	public SubmoduleInitializer(RepoContext repository) {
		super(repository);
	}

	@Override
	protected void execute(ProgressMonitor monitor) throws RepoException {
		SvnSubmoduleReader reader = new SvnSubmoduleReader(repo);
		if (submodulePath != null) {
			reader.setSubmodulePath(submodulePath);
		}
		RefName ref = repo.getWorkingCopy();
		reader.setCheckStatus(true);
		reader.setMode(new OperationHandlerImpl(this, monitor, ref));
		reader.perform(monitor);
	}

	@Override
	protected void prepare() {
	}
	
	public void setSubmodulePath(String submodulePath) {
		this.submodulePath = submodulePath;
	}

	final void reinitialize(SubmoduleStatus status, ExternalDefinition external, 
			ProgressMonitor monitor, RefName ref, SvnUrl currentUrl) throws RepoException {
		Check.requireNonNull(status);
		StatusType type = status.getSource();
		if (type == StatusType.OK) {
			return;
		} else if (type == StatusType.URL_MISMATCH || type == StatusType.NO_HEAD) {
			// re-link submodule
			if (currentUrl == null) {
				throw new RepoException("Cannot re-initialize svn submodule \"" + 
						external.getName() + "\": cannot resolve its url " + external.getUrl());
			}
			File submoduleGitDir = ref.getWorkTreeFile(repo.getSvnUrlMapper().normalize(external.getPath()));
			// A submodule directory that does not exist is skipped with a debug message instead of
			// being treated as an error.
			if (submoduleGitDir == null || !submoduleGitDir.exists()) {
				Check.getLogger().debug("Submodule for " + external.getPath() + " does not yet exist.");
				return;
			}

			boolean fullLog;
			SvnUrl urlToInit;
			Notifier notifier;
			RepoContext submoduleRepository = RepoContext.openWorkingCopy(submoduleGitDir, null, repo.getOptions());
			try {
				Collection existingBranches = submoduleRepository.getSvnLayout().getRemotes();
				// Rebasing needs exactly one remote; zero remotes or several make the old
				// configuration ambiguous.
				if (existingBranches.size() != 1) {
					throw new RepoException("Can't determine repository configuration for submodule " + external.getName() + ".");
				}
				BranchEntry b0 = (BranchEntry) existingBranches.iterator().next();
				
				// derive relative location
				urlToInit = SvnUrl.rebase(currentUrl, b0.getEffectiveUrl(), b0.getUrlHead());
				// Failing here, before the rename, leaves the existing submodule directory in
				// place.
				if (urlToInit == null) {
					throw new RepoException("No match found between current URL and registered URL for submodule " + 
							external.getName() + ". Please get rid of the submodule manually, then re-initialize it.");
				}
				
				// Eol mode and log mode are read now, because the old repository is closed and
				// moved away before the new one is configured.
				notifier = submoduleRepository.getEolMode();
				fullLog = !submoduleRepository.isLinked(b0.getRemoteName());
			} finally {
				// Closed in finally so that the context is released even when a check above
				// throws, and before its directory is renamed.
				submoduleRepository.close();
			}

			// The old repository is kept beside the new one under the same path plus "~".
			File renamed = new File(submoduleGitDir.getAbsolutePath() + "~");
			if (!IoUtils.renameWithSuffix(submoduleGitDir, renamed, 100)) {
				throw new RepoException("Could not rename " + submoduleGitDir + " to temporary file " + renamed);
			}

			IoUtils.ensureDirectory(submoduleGitDir);
			submoduleRepository = RepoContext.openWorkingCopy(submoduleGitDir, null, repo.getOptions());
			try {
				ConfigTask configTask = new ConfigTask(submoduleRepository, urlToInit, 
						external.getRevisionSpec(), external.getObjectFinder(), notifier);
				configTask.setFullLog(fullLog);
				// The original URL is recorded only when rebasing changed it; an unchanged URL
				// passes null.
				configTask.setOriginalUrl(urlToInit.equals(currentUrl) ? null : currentUrl);
				configTask.setStripAttributes(true);
				configTask.perform(monitor);
			} finally {
				submoduleRepository.close();
			}
		} else {
			// Statuses other than OK, URL_MISMATCH and NO_HEAD are rejected here.
			throw new RepoException("Cannot re-initialize svn submodule \"" + external.getName() + "\": invalid status");
		}
	}
}

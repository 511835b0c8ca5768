package org.tmatesoft.translator.install;

import java.io.File;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.translator.tasks.TaskQueue;
import org.tmatesoft.translator.config.RepositoryConfig;
import org.tmatesoft.translator.config.RepositoryConfig2;
import org.tmatesoft.translator.daemon.DaemonClient;
import org.tmatesoft.translator.logging.ErrorLog;
import org.tmatesoft.translator.sync.ChangeListener;
import org.tmatesoft.translator.sync.CommandContext;
import org.tmatesoft.translator.sync.ConversionDirection;
import org.tmatesoft.translator.sync.FileMapping;
import org.tmatesoft.translator.sync.ProjectTask;
import org.tmatesoft.translator.sync.RevisionListener;
import org.tmatesoft.translator.auth.AuthenticationProvider;
import org.tmatesoft.translator.util.CommandException;
import org.tmatesoft.translator.util.ConfigurationException;
import org.tmatesoft.translator.util.FileUtils;
import org.tmatesoft.translator.util.InstallationReport;
import org.tmatesoft.translator.util.ProductInfo;
import org.tmatesoft.translator.util.TranslatorException;
import app.soldevel.IoUtils;

public class RepositoryInstaller extends ProjectTask {
	public RepositoryInstaller(TranslatorRepository context) {
		super(context);
	}

	@Override
	public void run() throws TranslatorException {
		this.checkDirectory();
		this.checkConfigured();
		boolean restored = this.shutdownDaemon();
		if (this.isVerbose()) {
			this.replaceRepository();
		}
		this.getContext().resolveRevisionRange(this.getRepositoryFormat());
		this.getContext().extractNativeLibs(this.getCommitMode());
		RepositoryConfig svnConfig = this.getContext()
                .getRepositoryConfig();
		TranslatorRepository translator = this.getRepositoryLocator();
		translator.ensureUuidFile(svnConfig);
		ConversionDirection direction = this.detectDirection();
		// When shutdownDaemon returns false, a report left by an earlier run is handed to the
		// listener and removed before a new one is created.
		if (!restored) {
			this.deliverInstallationReport(svnConfig);
		}
		InstallationReport report = this.createInstallationReport(svnConfig,
				direction);
		boolean initialSync = false;
        // The revision is read once and reused for onRevisionCopied, stampConfig and onCommitted,
        // so all three record the same number.
        long initialRevision = this.getContext().getLatestRevision(svnConfig);
		this.getRepositoryFormat().onRevisionCopied(svnConfig, direction, initialRevision);
		RepositoryConfig2 config = this.getContext().loadProperties();
		// initialSync is always false here, so syncLocations finishes each location with runTasks
		// rather than only disabling its hooks.
		this.syncLocations(config, direction, report, initialSync);
		this.refreshListeners(svnConfig);
		this.stampConfig(initialRevision, config);
		config.save();
		this.applyConfig(config);
		this.deleteErrorReport(svnConfig);
		this.runInstallCommand(svnConfig);
		this.getRepositoryFormat().onCommitted(initialRevision, svnConfig);
	}

	/**
	 * The first location with local changes selects GIT_TO_SVN; with none, or with no locations,
	 * the direction is SVN_TO_GIT.
	 */
	private ConversionDirection detectDirection() throws TranslatorException {
		List<ChangeListener> locations = this.getContext().getLocations();
        for (ChangeListener location : locations) {
			if (location.hasLocalChanges()) {
				return ConversionDirection.GIT_TO_SVN;
			}
		}
		return ConversionDirection.SVN_TO_GIT;
	}

	/**
	 * Moves the project directory to a backup and copies the backup's data directory into the new
	 * data directory. On any failure it restores the backup, logs any error from that restore, and
	 * rethrows the first failure wrapped.
	 */
	protected void replaceRepository() throws TranslatorException {
		FileMapping backup = FileUtils.moveToBackup(getProjectDir());
		try {
            this.getRepositoryFormat().backup(backup);
			File dataDir = getProjectInfo().getDataDir();
			IoUtils.copyDirectory(
                    SubgitLayout.forPath(backup.getTarget()).getDataDir(), dataDir);
		} catch (Throwable ex) {
			try {
				this.getRepositoryFormat().restore(backup);
				this.restoreBackups(Collections.singletonList(backup));
			} catch (Throwable ex2) {
				ErrorLog.getInstance().logException(ex2);
			}
			throw TranslatorException.createFromCause(ex);
		}
	}

	protected TranslatorRepository getRepositoryLocator() {
		return (TranslatorRepository) this.getContext();
	}

	protected void checkDirectory() throws CommandException {
		if (!this.getContext().hasContent()) {
            throw CommandException.createFormatted("'%s' is not a directory.",
                    this.getProjectDir());
		}
	}

	protected void checkConfigured() throws CommandException {
		if (!FileUtils.isReadableFile(getProjectInfo().getConfigFile())) {
            throw CommandException.createFormatted("'%s' is not a configured location;\nrun '%s configure %s' first",
					this.getProjectDir(),
					ProductInfo.getInstance().getScriptName(),
					this.getProjectDir());
		}
	}

	private void runInstallCommand(RepositoryConfig config)
			throws TranslatorException {
		// the daemon is started only when the start revision is -1
		if (config.getRepository().getPriority() != -1) {
			return;
		}
		// This label is handed to DaemonClient together with the config, layout, environment and
		// settings.
		String command = "install command";
		DaemonClient client = new DaemonClient(config, this.getProjectInfo(),
                this.getEnvironment(), this.getSettings(),
                command);
		client.startDaemon();
	}

	/**
	 * Every location is prepared, and its direction recorded by location id, before any location
	 * syncs. A validation failure therefore stops the run before any Git data is written.
	 */
	protected void syncLocations(RepositoryConfig2 config,
			ConversionDirection direction, InstallationReport report,
			boolean switchBranch) throws TranslatorException {
		RepositoryConfig svnConfig = this.getContext()
                .getRepositoryConfig();
		long initialRevision = this.getContext().getLatestRevision(svnConfig);
		List<ChangeListener> locations = this.getContext().listLocations(svnConfig);
		AuthenticationProvider mappings = AuthenticationProvider.create(
				svnConfig, this.getContext().getAuthenticationSettings());
        for (ChangeListener location : locations) {
			this.prepareLocation(location, initialRevision, report, mappings);
            config.setDirection(location.getLocation().getLocationId(),
					direction);
		}

		for (ChangeListener location : locations) {
			this.getRepositoryFormat().prepare(svnConfig,
					location.getLocation(), location.getGitDir());
			location.syncWith(mappings, true, this.getRepositoryFormat(),
					this.getSettings());
			this.getRepositoryFormat().flush();
		}
		// The report is updated after all first-pass syncs and before the additional sync pass.
		this.updateInstallationReport(svnConfig);

		for (ChangeListener location : locations) {
            ErrorLog.getInstance().logFormatted(
					"Additional repository sync for location '%s'",
					location.getLocation().getLocationId());
			location.syncWith(mappings, true, RevisionListener.DEFAULT,
					CommandContext.NONE);
			// In validate-only mode each Git directory is removed after its second sync.
			if (svnConfig.isValidateOnly()) {
				location.deleteGitDir();
			}
		}

		for (ChangeListener location : locations) {
			if (switchBranch) {
				this.releaseLocation(location);
			} else {
                this.finishLocation(location);
			}
		}
	}

    /**
     * Hooks are disabled even when runTasks fails. If tasks failed, a hook error is only logged so
     * the task error propagates; otherwise the hook error is thrown wrapped.
     */
    private void finishLocation(ChangeListener location) throws TranslatorException {
        TranslatorException throwable = null;
        try {
            location.runTasks(TaskQueue.EMPTY);
        } catch (TranslatorException te) {
            throwable = te;
            throw te;
        } finally {
            try {
                location.disableHooks();
            } catch (Throwable te) {
                if (throwable == null) {
                    throw TranslatorException.createFromCause(te);
                }
                ErrorLog.getInstance().logException(te);
            }
        }
    }

    private void releaseLocation(ChangeListener location) throws TranslatorException {
        location.disableHooks();
    }

	/**
	 * The remote is checked only when the location is not yet a Git directory. Existing
	 * repositories are checked against the minimal revision, have their settings rewritten when
	 * the SVN path differs, and get hooks. Blocking hooks are installed in every case.
	 */
	private void prepareLocation(ChangeListener location, long initialRevision,
			InstallationReport report, AuthenticationProvider mappings)
			throws TranslatorException {
		location.validateConfig(initialRevision);
		if (!location.isGitDirectory()) {
			location.checkRemote(this.getCommitMode());
		}
		if (!location.isGitRepository()) {
			location.createRepository();
            ErrorLog.getInstance().logFormatted(
					"Created new Git repository at '%s'.", location.getGitDir());
		} else {
			try {
				location.checkMinRevision();
			} catch (ConfigurationException ex) {
                throw ConfigurationException.create(ex,
						"Unable to update configuration for Git repositories '%s'.\n" +
                                "Review SVN repository configuration of use --rebuild option to rebuild Git repository.",
						location.getGitDir());
			}
			if (!location.matchesSvnPath(this.getProjectInfo())) {
				location.writeTranslatorSettings();
				location.writeGitConfig();
				location.writeSvnConfig();
			}
			location.installHooks(mappings);
		}
		location.installBlockingHooks(this.getCommitMode(), report);
	}

	/**
	 * The list is raw and each element is cast to FileMapping. The format restore runs before the
	 * files are moved back.
	 */
	protected void restoreBackups(List mappings) throws TranslatorException {
		Iterator iterator = mappings.iterator();
		while (iterator.hasNext()) {
			FileMapping mapping = (FileMapping) iterator.next();
			this.getRepositoryFormat().restore(mapping);
			this.restoreBackup(mapping);
		}
	}

	/**
	 * Deletes the current source tree, then renames the backup target back into its place; a
	 * rename failure is reported with the backup path.
	 */
	private void restoreBackup(FileMapping mapping)
			throws TranslatorException {
		File source = mapping.getSource();
		IoUtils.deleteRecursively(source);
		File target = mapping.getTarget();
		try {
			SVNFileUtil.rename(target, source);
		} catch (SVNException e) {
			this.failRestore(e, target);
		}
	}

	private void failRestore(Throwable cause, File target)
			throws TranslatorException {
		// The message includes the cause's own message only when a cause is present.
		if (cause == null) {
            throw TranslatorException
                    .createFormatted(
                            "Unable to restore git repository from backup at '%s'.",
							target);
		}
		throw TranslatorException.create(cause,
                "Unable to restore git repository from backup at '%s': %s.",
				target, cause.getMessage());
	}
}

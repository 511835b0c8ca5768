/*
 * Repository type for a SubGit layout directory. It opens the layout with the platform environment
 * and hands out the configurator, installer, SvnToGitRun and synchronizer objects that the other
 * tasks use. It also caches the SVN repository UUID in a file and builds a location identity from
 * that UUID, the repository-relative path and the URL. executeCommand handles uninstall: it takes
 * the lock, stops the daemon, cleans up the locations and optionally deletes the repository files.
 */
package org.tmatesoft.translator.install;

import java.io.File;
import java.util.EnumSet;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.translator.command.ProgressListener2;
import org.tmatesoft.translator.command.StageListener;
import org.tmatesoft.translator.config.ConfigLoader;
import org.tmatesoft.translator.config.RepositoryConfig;
import org.tmatesoft.translator.daemon.DaemonClient;
import org.tmatesoft.translator.sync.AbstractRepository;
import org.tmatesoft.translator.sync.Author;
import org.tmatesoft.translator.sync.CommandContext;
import org.tmatesoft.translator.sync.FileLock;
import org.tmatesoft.translator.sync.ProjectTask;
import org.tmatesoft.translator.sync.RepositoryFiles;
import org.tmatesoft.translator.sync.SvnCleanupOption;
import org.tmatesoft.translator.util.CommandException;
import org.tmatesoft.translator.util.ConfigException;
import org.tmatesoft.translator.util.ConfigurationException;
import org.tmatesoft.translator.util.Environment;
import org.tmatesoft.translator.util.TranslatorException;
import app.soldevel.IoUtils;
import app.errors.RepoException;

public class TranslatorRepository extends AbstractRepository {
	public static TranslatorRepository open(File workDir)
			throws TranslatorException {
		SubgitLayout config = SubgitLayout.forPath(workDir);
		Environment environment = Environment.createPlatform();
		return create(config, environment);
	}

	public static TranslatorRepository create(SubgitLayout config,
			Environment environment) {
		return new TranslatorRepository(config, environment);
	}

	public TranslatorRepository(SubgitLayout config, Environment environment) {
		super(environment, config);
	}

	@Override
	public RepositoryConfigurator getState() {
		return new RepositoryConfigurator(this);
	}

	@Override
	public RepositoryFiles getRepositoryFiles() throws ConfigException {
		return RepositorySynchronizer.create(this, getRepositoryConfig());
	}

	@Override
	public boolean hasBackupFile() {
		// A layout counts as having a backup when its config directory exists.
		return this.getPaths().getConfigDir().exists();
	}

	@Override
	protected void prepareInstall() {
		// nothing to do
	}

	@Override
	public Author getLocation() throws TranslatorException {
		// ensureUuidFile runs first so the UUID file exists; the three parts are joined with ";",
		// as in "U;/proj;url".
		RepositoryConfig config = getRepositoryConfig();
		this.ensureUuidFile(config);
		String uuid = readLicenseText();
		String path = getRelativePath();
		String url = config.getAhMapping().toString();
		return Author.fromUuid(uuid + ";" + path + ";" + url);
	}

	/**
	 * Strips the repository root path from the mapping path. For example, root "/svn" and mapping
	 * "/svn/proj/trunk" give "/proj/trunk".
	 */
	private String getRelativePath() throws TranslatorException {
		try {
			RepositoryConfig config = getRepositoryConfig();
			SVNRepository repo = createSvnRepository(this
					.getRepositoryConfig());
			String parentPath = repo.getRepositoryRoot(true).getPath();
			String toRemovePath = config.getAhMapping().getPath();
			return toRemovePath.substring(parentPath.length());
		} catch (SVNException e) {
			throw TranslatorException.createFromCause(e);
		}
	}

	@Override
	public ProjectTask getUserVisibleConfig() {
		return new RepositoryInstaller(this);
	}

	@Override
	public ProjectTask getActiveConfig() {
		return new SvnToGitRun(this);
	}

	/**
	 * The UUID is requested only when the file is missing, and its bytes are written with the
	 * platform default charset. Both error types become ConfigurationException, and the session is
	 * closed in finally.
	 */
	public void ensureUuidFile(RepositoryConfig config)
			throws TranslatorException {
		File uuidFile = this.getPaths().getUuidFile();
		// the repository UUID is fetched only once and kept on disk
		if (!uuidFile.isFile()) {
			IoUtils.makeDirectory(uuidFile.getParentFile());
			SVNRepository repo = null;
			try {
				repo = createSvnRepository(config);
				IoUtils.writeBytes(uuidFile, repo.getRepositoryUUID(true)
						.getBytes());
			} catch (SVNException e) {
                throw ConfigurationException.createFromCause(e);
			} catch (RepoException e) {
                throw ConfigurationException.createFromCause(e);
			} finally {
				if (repo != null) {
					repo.closeSession();
				}
			}
		}
	}

	@Override
	public void executeCommand(boolean removeFiles,
                               ProgressListener2 progress,
			StageListener stageListener, CommandContext handler)
			throws TranslatorException {
        // Null listeners are replaced with no-op ones, so later calls need no null checks.
        if (progress == null) {
            progress = ProgressListener2.NO_OP_PROGRESS;
        }
        if (stageListener == null) {
            stageListener = StageListener.EMPTY;
        }
		File dir = this.getRootDirectory();
        if (!this.hasInfoFile() && !this.hasBackupFile()) {
            throw CommandException.createFormatted("'%s' is not a SubGit configured repository.", dir);
        }
		FileLock lock = null;
		RepositoryConfig config = null;
		try {
			// The config comes from the info file when present, otherwise from the backup.
			if (this.hasInfoFile()) {
				config = this.getRepositoryConfig();
			} else if (this.hasBackupFile()) {
				config = ConfigLoader.load(this.loadRepositoryConfig());
			}
			if (config != null) {
				lock = this.acquireLock(config, stageListener, handler);
                if (lock == null) {
                    throw ConfigurationException.createFormatted(
                            "Failed to obtain exclusive lock on '%s'.", this.getRootDirectory());
                }
				DaemonClient client = new DaemonClient(config, this.getPaths(),
						this.getEnvironment(), handler, "uninstall command");
                // The daemon gets 30 * 1000 = 30000 ms to stop. If it does not stop, the method
                // returns without cleanup, and finally releases the lock.
                if (!client.shutdown(true, 30 * 1000, stageListener)) {
					return;
				}
			}
			EnumSet<SvnCleanupOption> options;
			// removeFiles selects either every cleanup option or none.
			if (removeFiles) {
				options = EnumSet.allOf(SvnCleanupOption.class);
			} else {
				options = EnumSet.noneOf(SvnCleanupOption.class);
			}
			this.updateLocations(config, options, progress);
			this.deleteDataFiles();
		} finally {
			if (lock != null) {
				lock.release();
			}
		}
		// Repository files are deleted only after the lock has been released.
		if (removeFiles) {
			this.deleteRepositoryFiles(config);
		}
	}
}

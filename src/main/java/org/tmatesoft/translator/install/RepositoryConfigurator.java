/*
 * Prepares a location for translation. The fluent setters and configure(ImportCommand) collect the
 * SVN URL, start revision, retry limit, layout paths and an optional authors file.
 * prepareRepository creates a bare Git repository or accepts an existing one. execute then creates
 * the layout directories, writes the default authors and passwd files, and fills a
 * RepositoryConfigContext through a fixed chain of helpers before saving it. Every helper reads
 * this object's fields, so the setters or configure must run before execute.
 */
package org.tmatesoft.translator.install;

import app.repo.ops.SvnUrl;

import java.io.File;
import java.io.IOException;
import java.util.Collections;

import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.RepositoryBuilder;
import org.eclipse.jgit.lib.StoredConfig;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.svn.core.wc.SVNWCUtil;
import org.tmatesoft.translator.command.ImportCommand;
import org.tmatesoft.translator.command.WorkingCopyMarker;
import org.tmatesoft.translator.tasks.DeleteTask;
import org.tmatesoft.translator.config.ClientConfig;
import org.tmatesoft.translator.config.ConfigFile;
import org.tmatesoft.translator.config.GitConfigWriter;
import org.tmatesoft.translator.logging.ErrorLog;
import org.tmatesoft.translator.sync.FileSource;
import org.tmatesoft.translator.sync.TranslatorBase;
import org.tmatesoft.translator.repository.RepositoryLocator;
import org.tmatesoft.translator.util.CommandException;
import org.tmatesoft.translator.util.ConfigFormatter;
import org.tmatesoft.translator.util.ConfigurationException;
import org.tmatesoft.translator.util.FileTranslationException;
import org.tmatesoft.translator.util.FileUtils;
import org.tmatesoft.translator.util.TranslatorException;

public class RepositoryConfigurator extends TranslatorBase {
	private static final String DEFAULT_NAME = "default";
	private static final String ENCODING2 = "UTF-8";
	private static final String SUBGIT_USER = "subgit";

	private SvnUrl layout;
	/**
	 * A negative value means "not set"; applyRepositorySettings writes a minimal revision only
	 * when the value is zero or more.
	 */
	private long startRevision;
	/**
	 * Kept at -1 or above; -1 makes applySyncOptions choose unlimited retries.
	 */
	private int maxChanges;
	/**
	 * Defaults to the local host name and becomes the config name in prepareRepositoryConfig.
	 */
	private String layoutPrefix;
	/**
	 * When non-null, this file replaces the layout's authors file as the path prefix file.
	 */
	private File configFile;
	/**
	 * Null for any of these four path fields selects the standard layout name in
	 * applyRepositorySettings.
	 */
	private String trunkPath;
	private String branchesPath;
	private String tagsPath;
	private String shelvesPath;

	public RepositoryConfigurator(TranslatorRepository translator) {
		super(translator);
		resetDefaults();
	}

	public RepositoryConfigurator setLayout(SvnUrl url) {
		this.layout = url;
		return this;
	}

	public SvnUrl getLayout() {
		return layout;
	}

	public long getStartRevision() {
		// Any negative value is reported as -1, so -5 comes back as -1, and callers only need to
		// test for zero or more.
		if (startRevision < 0) {
			return -1;
		}
		return startRevision;
	}

	public RepositoryConfigurator setStartRevision(long revision) {
		this.startRevision = revision;
		return this;
	}

	public RepositoryConfigurator setMaxChanges(int value) {
		// Collapses every negative input to -1; for example, -7 is stored as -1 and 0 is kept.
		this.maxChanges = value < 0 ? -1 : value;
		return this;
	}

	public RepositoryConfigurator setLayoutPrefix(String value) {
		this.layoutPrefix = value;
		return this;
	}

	public RepositoryConfigurator setConfigFile(File value) {
		this.configFile = value;
		return this;
	}

	public RepositoryConfigurator setTrunkPath(String value) {
		this.trunkPath = value;
		return this;
	}

	public RepositoryConfigurator setBranchesPath(String value) {
		this.branchesPath = value;
		return this;
	}

	public RepositoryConfigurator setTagsPath(String value) {
		this.tagsPath = value;
		return this;
	}

	public RepositoryConfigurator setShelvesPath(String value) {
		this.shelvesPath = value;
		return this;
	}

	public int getMaxChanges() {
		return maxChanges;
	}

	public String getLayoutPrefix() {
		return layoutPrefix;
	}

	public File getConfigFile() {
		return configFile;
	}

	public String getTrunkPath() {
		return trunkPath;
	}

	public String getBranchesPath() {
		return branchesPath;
	}

	public String getTagsPath() {
		return tagsPath;
	}

	public String getShelvesPath() {
		return shelvesPath;
	}

	@Override
	public RepositoryConfigurator resetDefaults() {
		super.resetDefaults();
		return this.setStartRevision(-1).setMaxChanges(-1)
				.setLayoutPrefix(getLocalHostName()).setConfigFile(null);
	}

	@Override
	public RepositoryConfigurator configure(ImportCommand config) {
		super.configure(config);
		String layoutPrefix = config.getDefaultDomain();
		if (layoutPrefix != null) {
			this.setLayoutPrefix(layoutPrefix);
		}
		File configFile = config.getAuthorsFile();
		if (configFile != null) {
			this.setConfigFile(configFile);
		}
		String trunkPath = config.getTrunk();
		if (trunkPath != null) {
			this.setTrunkPath(trunkPath);
		}
		String branchesPath = config.getBranches();
		if (branchesPath != null) {
			this.setBranchesPath(branchesPath);
		}
		String tagsPath = config.getTags();
		if (tagsPath != null) {
			this.setTagsPath(tagsPath);
		}
		String shelvesPath = config.getShelves();
		if (shelvesPath != null) {
			this.setShelvesPath(shelvesPath);
		}
		return this.setLayout(config.getSvnUrl()).setStartRevision(
				config.getMinimalRevision());
	}

	/**
	 * Handles four cases. A regular file is rejected. An effectively empty directory or a missing
	 * path gets a new bare repository. A directory holding a Git directory is opened and must be
	 * bare. Any other non-empty directory is rejected. In every accepted case the same path is
	 * returned.
	 */
	public static File prepareRepository(File workDir) throws TranslatorException {
        if (workDir.isFile()) {
            throw CommandException.createFormatted("Cannot configure '%s', it is not a directory, it is a file.", workDir);
        }
		if (workDir.isDirectory()) {
			// an empty directory becomes a new bare repository
			if (FileUtils.isEffectivelyEmpty(workDir)) {
				createBareRepository(workDir);
				return workDir;
			}
			File gitRepo = FileSource.findGitDir(workDir);
			if (gitRepo != null) {
				Repository repository;
				RepositoryBuilder builder = new RepositoryBuilder();
				// mustExist makes build throw IOException for a broken repository, which is
				// reported as "not a Git repository".
				builder.setMustExist(true);
				builder.setGitDir(gitRepo);
				try {
					builder.setup();
					repository = builder.build();
				} catch (IOException e) {
                    throw CommandException.createFormatted("Cannot configure '%s', it is not an empty directory, but not a Git repository.", workDir);
				}
				if (!repository.isBare()) {
                    throw CommandException.createFormatted("Cannot configure Git repository at '%s', it is not bare.", workDir);
				}
				// Existing bare repositories also receive the big-file threshold setting.
				saveConfig(repository);
				return workDir;
			}
            throw CommandException.createFormatted("Cannot configure '%s', it is not an empty directory, but not a Git repository.", workDir);
		}
		createBareRepository(workDir);
		return workDir;
	}

	private static void createBareRepository(File dir) throws TranslatorException {
		RepositoryBuilder builder = new RepositoryBuilder();
		// mustExist is false because the directory may not exist yet; create(true) then writes a
		// bare layout.
		builder.setMustExist(false);
		builder.setGitDir(dir);
		builder.setBare();
		Repository repo;
		try {
			builder.setup();
			repo = builder.build();
			repo.create(true);
		} catch (IOException e) {
			throw CommandException.create(e,
                    "Cannot create bare Git repository at '%s' : %s", dir, e.getMessage());
		}
		saveConfig(repo);
	}

	/**
	 * A failed save is only logged, so the repository is still used without the big-file threshold
	 * setting.
	 */
	private static void saveConfig(Repository repository) {
        try {
            StoredConfig config = repository.getConfig();
            FileUtils.configureBigFileThreshold(config);
            config.save();
        } catch (IOException e) {
            ErrorLog.getInstance().logException(e);
        }
    }

	@Override
	public void execute() throws TranslatorException {
		// Installation proceeds only when nothing exists at the configuration file path. A
		// directory there and an already existing file are each rejected with their own message.
		File tempFile = this.getConfig().getConfigFile();
        if (tempFile.isDirectory()) {
			throw ConfigurationException
					.createFormatted("Cannot create configuration file at '%s'; it is a directory.",
							tempFile);
		}
		if (tempFile.isFile()) {
			throw ConfigurationException.createFormatted(
					"The repository at '%s' is already configured.",
					getConfig().getWorkDir());
		}

        // A lookup failure is treated as "not linked"; only a successful lookup stops the run.
        RepositoryLocator translator = null;
        try {
            translator = RepositoryLocator.forGitRepository(getConfig().getWorkDir());
        } catch (FileTranslationException e) {
            // ignore
        }
        if (translator != null) {
            throw ConfigurationException.createFormatted(
                    "Git repository at '%s' is already linked to SVN repository at '%s'.",
                    getConfig().getWorkDir(), translator.getWorkDir());
        }

		// The layout directories must exist before the binaries and default files are written into
		// them.
		getOptions().createDirectory(getConfig().getConfigDir());
		getOptions().createDirectory(getConfig().getDataDir());
		getOptions().createDirectory(getConfig().getLogDir());
		getOptions().createDirectory(getConfig().getLibDir());
		this.getExtras().checkCancelled();
		File rootDir = getConfig().getLibDir();
		// Stays false when no marker can be obtained from the installation, so applySyncOptions
		// falls back to the process class path.
		boolean wcrInstalled = false;
		WorkingCopyMarker wcr = WorkingCopyMarker.fromInstallation(getLogger());
		if (wcr != null) {
			wcrInstalled = wcr.installIfNeeded(rootDir);
		}

		File authorsFile = getConfig().getAuthorsFile();
        // Existing authors and passwd files are kept; a default is written only when the path does
        // not exist.
        if (!authorsFile.exists()) {
            getOptions().deleteFile(authorsFile);
            writeAuthorsFile(authorsFile);
        }
		File passwdFile = getConfig().getPasswdFile();
        if (!passwdFile.exists()) {
            getOptions().deleteFile(passwdFile);
            writePasswdFile(passwdFile);
        }

		// Every helper below edits the same context's ConfigFile. The context is then reloaded and
		// saved, a DeleteTask for its file is queued on the options, and the format is written.
		RepositoryConfigContext context = RepositoryConfigContext
				.fromConfig(getConfig());
		context.loadConfig();
		prepareRepositoryConfig(context, false);
		applyRepositorySettings(context);
		configureDefaultRepository(context);
		applySyncOptions(context.getConfig(), rootDir, wcrInstalled);
		this.getExtras().checkCancelled();
		context.reloadConfig();
		context.saveConfig();
		getOptions().push(new DeleteTask(context.getConfigFile()));
		this.getContext().writeFormat();
	}

	/**
	 * The default authors file holds only a commented section header; a write failure is logged
	 * and installation continues.
	 */
	private void writeAuthorsFile(File authorsFile) {
		String intro = GitConfigWriter.toComment(ConfigFormatter.getInstance()
				.getSectionHeader("authors"));
		try {
			SVNFileUtil.writeToFile(authorsFile, intro
					+ FileUtils.lineSeparator(), ENCODING2);
		} catch (SVNException e) {
			ErrorLog.getInstance().logException(e);
		}
	}

	/**
	 * The default passwd file holds a commented header and one credential line for the SUBGIT_USER
	 * name, written as UTF-8; write errors are only logged.
	 */
	private void writePasswdFile(File passwdFile) {
		String intro = GitConfigWriter.toComment(ConfigFormatter.getInstance()
				.getSectionHeader("passwd"));
		try {
			SVNFileUtil.writeToFile(passwdFile,
					intro + FileUtils.lineSeparator() + SUBGIT_USER + " "
							+ "secret", ENCODING2);
		} catch (SVNException e) {
			ErrorLog.getInstance().logException(e);
		}
	}

	private void applyRepositorySettings(RepositoryConfigContext context) {
		context.getFirstRemote().setUrl(this.getLayout());
		if (getStartRevision() >= 0) {
			context.getFirstRemote().setMinimalRevision(getStartRevision());
		}
		final String master = "refs/heads/master";
        context.getFirstRemote().setTrunk(
                (getTrunkPath() == null ? "trunk" : getTrunkPath()) + ":"
                        + master);
        // branches/foo:refs/heads/foo
        // branches/foo/bar:refs/heads/foo/bar
        context.getFirstRemote().setBranches(
                (getBranchesPath() == null ? "branches/*" : getBranchesPath()
                        + "/*") + ":refs/heads/*");
        // tags/foo:refs/tags/foo
        // tags/foo/bar:refs/tags/foo/bar
        context.getFirstRemote().setTags(
                (getTagsPath() == null ? "tags/*" : getTagsPath() + "/*")
                        + ":refs/tags/*");
        // shelves/foo:refs/shelves/foo
        // shelves/foo/bar:refs/shelves/foo/bar
        context.getFirstRemote().setShelves(
                (getShelvesPath() == null ? "shelves/*" : getShelvesPath()
                        + "/*")
                        + ":refs/shelves/*");
		context.getFirstRemote().setFetchInterval(60);
		context.getFirstRemote().setConnectTimeout(30);
		context.getFirstRemote().setReadTimeout(60);
        context.getFirstRemote().setKeepGitCommitTime(false);
	}

	/**
	 * Points the single auth entry "default" at the layout's passwd file. When SVNKit reports a
	 * default configuration directory, that directory is set explicitly; otherwise the
	 * default-directory flag is set to true.
	 */
	private void configureDefaultRepository(RepositoryConfigContext context) {
		context.getFirstRemote().setAuthList(
				Collections.singletonList(DEFAULT_NAME));
		context.createRefSpec(DEFAULT_NAME).setPasswordsFile(
				getConfig().getPasswdFile());

		File home = SVNWCUtil.getDefaultConfigurationDirectory();
		if (home != null) {
			context.createRefSpec(DEFAULT_NAME).setUseDefaultSubversionConfigurationDirectory(false);
			context.createRefSpec(DEFAULT_NAME).setSubversionConfigurationDirectory(home);
		} else {
			context.createRefSpec(DEFAULT_NAME).setUseDefaultSubversionConfigurationDirectory(true);
		}
	}

	/**
	 * Applies the validateOnly argument as the enabled flag (execute passes false) and returns the
	 * same context it was given.
	 */
	private RepositoryConfigContext prepareRepositoryConfig(
			RepositoryConfigContext context, boolean validateOnly) {

		context.setEnabled(validateOnly);
		context.setRootDir(getConfig().getLogDir());
		context.setOutputDir(getConfig().getErrorLogDir());
		context.setPathPrefixFile(getConfigFile() != null ? getConfigFile()
				: getConfig().getAuthorsFile());
		context.setTemplate(ENCODING2);
		context.setConfigName(getLayoutPrefix());

		return context;
	}

	/**
	 * A negative max changes gives unlimited retries; for example, 5 sets a retry limit of 5.
	 */
	private void applySyncOptions(ConfigFile configFile, File rootDir,
			boolean wcrInstalled) {

		ClientConfig context = new ClientConfig(configFile);

        context.setConfigDirOrDefault(getConfig().getPidFile());
		if (getMaxChanges() < 0) {
			context.setRetryInfinite();
		} else {
			context.setRetryLimit(getMaxChanges());
		}

		// Without installed binaries, the daemon class path is the class path of this process.
		if (wcrInstalled) {
            context.setCacheDir(rootDir);
		} else {
            context.setCacheDirPath(getLogger().getClassPath());
		}
	}
}

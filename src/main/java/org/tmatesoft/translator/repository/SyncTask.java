/*
 * Performs a full sync of a Subversion repository with its bound Git repositories. run first
 * checks and prepares the repository, either creating its state or verifying the stored format,
 * then stops the daemon, resolves the revision range and sync direction, syncs every Git location
 * and saves the resulting properties. Revision and backup directory are settings held on the task:
 * resetSettings clears them and applyPreset copies them from command options before run. In
 * verbose mode existing Git repositories are backed up before they are touched and restored if
 * syncing fails.
 */
package org.tmatesoft.translator.repository;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.translator.command.AbstractCommandOptions;
import org.tmatesoft.translator.config.ConfigLoader;
import org.tmatesoft.translator.config.ConfigSnapshot;
import org.tmatesoft.translator.config.RepositoryConfig;
import org.tmatesoft.translator.config.RepositoryConfig2;
import org.tmatesoft.translator.logging.ErrorLog;
import org.tmatesoft.translator.sync.ChangeListener;
import org.tmatesoft.translator.sync.CommandContext;
import org.tmatesoft.translator.sync.ConversionDirection;
import org.tmatesoft.translator.sync.FileMapping;
import org.tmatesoft.translator.sync.ProjectTask;
import org.tmatesoft.translator.sync.RepositoryFormat;
import org.tmatesoft.translator.sync.RevisionListener;
import org.tmatesoft.translator.sync.TranslatorBase;
import org.tmatesoft.translator.util.CommandException;
import org.tmatesoft.translator.util.ConfigurationException;
import org.tmatesoft.translator.util.InternalException;
import org.tmatesoft.translator.util.ProductInfo;
import org.tmatesoft.translator.util.TranslatorException;

import app.soldevel.IoUtils;

public class SyncTask extends ProjectTask {

    private long revision;
    private File backupDir;

    public SyncTask(SvnRepository project) {
        super(project);
    }

    /**
     * Any negative stored revision is reported as -1; before resetSettings or applyPreset is
     * called the field keeps Java's default of 0.
     */
    public long getRevision() {
        if (revision < 0) {
            return -1;
        }
        return revision;
    }

    private SvnRepository getEngine() {
        return (SvnRepository) getContext();
    }

    public SyncTask setRevision(long revision) {
        this.revision = revision;
        return this;
    }

    public File getBackupDir() {
        return backupDir;
    }

    public SyncTask setBackupDir(File dir) {
        this.backupDir = dir;
        return this;
    }

    @Override
    public SyncTask resetSettings() {
        super.resetSettings().setVerbose(false);
        // The revision goes back to -1, which getRevision also reports for any negative value, and
        // no backup directory is set.
        return setRevision(-1).setBackupDir(null);
    }

    @Override
    public SyncTask applyPreset(AbstractCommandOptions options) {
        super.applyPreset(options);
        // The options' minimal revision and clone target become this task's revision and backup
        // directory.
        return setRevision(options.getMinimalRevision()).setBackupDir(options.getCloneTarget());
    }

    @Override
    public void run() throws TranslatorException {
        checkRepository();
        prepareRepository();

        // The daemon is stopped before any files change; its result decides whether the error
        // report is cleared before the new report is created.
        boolean incremental = shutdownDaemon();

        getEngine().backupExistingFile(getCommitMode());

        getContext().resolveRevisionRange(getRepositoryFormat());

        RepositoryConfig config = getContext().getRepositoryConfig();
        long revision = getEngine().getLatestRevision(config);
        // The direction is detected from the backup directory, latest revision and verbose flag
        // before any location is synced; it is also stored per location in the properties.
        ConversionDirection direction = getEngine().detectSyncDirection(getBackupDir(), revision, isVerbose(), config);
        if (!incremental) {
            deleteErrorReport(config);
        }
        createInstallationReport(config, direction);
        getEngine().updateMirror(getCommitMode());
        // For GIT_TO_SVN the copied revision is recorded as -1; for any other direction it is the
        // latest Subversion revision.
        if (direction == ConversionDirection.GIT_TO_SVN) {
            getRepositoryFormat().onRevisionCopied(config, direction, -1);
        } else {
            getRepositoryFormat().onRevisionCopied(config, direction, revision);
        }

        RepositoryConfig2 properties = getContext().loadProperties();
        syncGitRepositories(properties, config, direction);
        // The properties are stamped and saved before applyConfig runs, so the applied settings
        // are the saved ones.
        stampConfig(revision, properties);

        properties.save();
        applyConfig(properties);
        // Cleared again after the sync, whether or not it was cleared before.
        deleteErrorReport(config);

        if (config.isValidateOnly()) {
            getEngine().collectLockFiles();
        }

        refreshListeners(config);
        // The latest revision is read again after syncing instead of reusing the value from before
        // it.
        long latestRevision = getEngine().getLatestRevision(config);
        getRepositoryFormat().onCommitted(latestRevision, config);
    }

    /**
     * Content without a Subversion repository fails only when isRepositoryConfigured returns true;
     * otherwise the method returns early and leaves the format's repository-exists flag unset.
     */
    private void checkRepository() throws TranslatorException {
        boolean hasContent = getContext().hasContent();
        boolean repository = getEngine().isRepository();

        if (hasContent && !repository) {
            boolean isConfiguredRepository = isRepositoryConfigured();
            if (!isConfiguredRepository) {
                return;
            }

            throw CommandException.createFormatted("'%s' is not a Subversion repository.", getProjectDir());
        }

        getRepositoryFormat().setRepositoryExists(repository);
        // When no repository exists yet, any existing file is backed up; run calls the same backup
        // again afterwards in every case.
        if (!repository) {
            getEngine().backupExistingFile(getCommitMode());
        }
    }

    /**
     * Returns true when neither backup nor info file exists, or when the loaded settings' first
     * remote has no URL; a URL there makes it false. The info file takes precedence and selects
     * the Git settings; otherwise the Svn settings are read.
     */
    private boolean isRepositoryConfigured() throws TranslatorException {
        boolean backupExists = getContext().hasBackupFile();
        boolean infoExists = getContext().hasInfoFile();
        if (!backupExists && !infoExists) {
            return true;
        }

        ConfigSnapshot config;
        if (infoExists) {
            config = getProjectInfo().getGitSettings();
        } else {
            config = getProjectInfo().getSvnSettings();
        }

        config.loadConfig();
        return config.getFirstRemote().getUrl() == null;
    }

    private void prepareRepository() throws TranslatorException {
        boolean backupExists = getContext().hasBackupFile();
        // Without a backup file a rebuild (verbose mode) is refused, and otherwise the state is
        // created from the current mode, options and settings.
        if (!backupExists) {
            if (isVerbose()) {
                throw CommandException.createFormatted("Unable to rebuild: repository '%s' is not configured yet.", getProjectDir());
            }

            TranslatorBase state = getContext().getState();
            state.setMode(getRepositoryFormat());
            state.setOptions(getCommitMode());
            state.setExtras(getSettings());
            state.execute();
        } else {
            // An existing setup must pass the format check before its cache is cleared and its
            // config reloaded from the repository root.
            checkVersionCompatibility();
            getEngine().clearCache();
            RepositoryConfig config = ConfigLoader.load(RefMappings.fromRepositoryRoot(getProjectInfo()));
            getRepositoryFormat().setConfig(config);
        }
        // The format file is written for a new setup and on rebuild, after the state creation or
        // version check has succeeded.
        if (!backupExists || isVerbose()) {
            getContext().writeFormat();
        }
    }

    private void checkVersionCompatibility() throws TranslatorException {
        RepositoryFormat repositoryFormat = getContext().readFormat();
        RepositoryFormat translatorFormat = RepositoryFormat.current;
        // A current repository format skips all checks. Otherwise a positive comparison means this
        // translator is newer: outside verbose mode that fails with a rebuild hint, while verbose
        // mode continues; a negative one means the repository is newer and always fails; zero
        // passes.
        if (repositoryFormat.isCurrent()) {
            return;
        }

        ProductInfo info = ProductInfo.getInstance();
        int comparator = translatorFormat.compareWith(repositoryFormat);
        if (comparator > 0) {
            if (!isVerbose()) {
                ProductInfo version = getContext().getFormatVersion();
                // The stored version appears as " (<version>#<build>)" when known and is left out
                // when null.
                String formatVersion = version == null ? "" : String.format(" (%s#%s)", version.getVersion(), version.getBuildNumber());
                throw ConfigurationException.createFormatted(
                        "%s installed into repository '%s' is too old" + formatVersion +
                                " and is not compatible with this version of %s (%s#%s).\n" +
                                "Run '%s install --rebuild %s' to force upgrade and to rebuild bound Git repositories.",
                        info.getName(),
                        getProjectDir(),
                        info.getName(), info.getVersion(), info.getBuildNumber(),
                        info.getScriptName(),
                        getProjectDir()
                );
            }
        } else if (comparator < 0) {
            throw ConfigurationException.createFormatted("This version of %s is too old to work with repository at '%s'.\n" +
                            "You need to get a newer %s version. Visit http://%s/download to get newer version of %s.",
                    info.getName(),
                    getProjectDir(),
                    info.getName(),
                    info.getHost(),
                    info.getName()
            );
        }
    }

    private void syncGitRepositories(RepositoryConfig2 properties, RepositoryConfig config, ConversionDirection direction) throws TranslatorException {
        long latestRevision = getEngine().getLatestRevision(config);

        // Three passes over the same listeners: create or validate each Git repository and record
        // its direction, then sync each with the format's listener and flush, then run a second
        // sync with the default listener and no command context.
        List<ChangeListener> listeners = getContext().listLocations(config);
        // Backups are only produced in verbose mode, so outside it this list stays empty.
        List<FileMapping> backups = new ArrayList<FileMapping>();
        try {
            FileMapping backup;
            for (ChangeListener listener : listeners) {
                backup = syncSingleGitRepository(listener, latestRevision);
                if (backup != null) {
                    backups.add(backup);
                }

                properties.setDirection(listener.getLocation().getLocationId(), direction);
            }

            for (ChangeListener listener : listeners) {
                getRepositoryFormat().prepare(config, listener.getLocation(), listener.getGitDir());
                listener.syncWith(null, false, getRepositoryFormat(), getSettings());
                getRepositoryFormat().flush();
            }

            updateInstallationReport(config);

            for (ChangeListener listener : listeners) {
                ErrorLog.getInstance().logFormatted("Additional repository sync for location '%s'",
                        listener.getLocation().getLocationId());
                listener.syncWith(null, false, RevisionListener.DEFAULT, CommandContext.NONE);

                // In validate-only mode each Git directory is deleted after its last sync.
                if (config.isValidateOnly()) {
                    listener.deleteGitDir();
                }
            }
        } catch (InternalException ex) {
            // InternalException is rethrown as is, without restoring backups; any other failure,
            // including an Error, restores backups in verbose mode and is then wrapped.
            throw ex;
        } catch (Throwable th) {
            if (isVerbose()) {
                restoreBackups(backups);
            }

            throw TranslatorException.createFromCause(th);
        }
    }

    private FileMapping syncSingleGitRepository(ChangeListener listener, long latestRevision) throws TranslatorException {
        FileMapping backup = null;
        // Only an existing Git directory in verbose mode is backed up, and the backup is returned
        // so it can be restored if a later step fails.
        if (isVerbose() && listener.isGitDirectory()) {
            backup = listener.getRepositoryInfo();
            getRepositoryFormat().backup(backup);
        }
        listener.validateConfig(latestRevision);
        // The remote is only checked when there is no Git directory yet.
        if (!listener.isGitDirectory()) {
            listener.checkRemote(getCommitMode());
        }

        if (!listener.isGitRepository()) {
            listener.createRepository();
            ErrorLog.getInstance().logFormatted("Created new Git repository at '%s'.",
                    listener.getGitDir());
        } else {
            try {
                listener.checkMinRevision();
            } catch (ConfigurationException ce) {
                // A failed minimum revision check is rethrown with a message naming the Git
                // directory and suggesting --rebuild.
                throw ConfigurationException.create(ce, "Unable to update configuration for Git repositories '%s'.\n" +
                        "Review SVN repository configuration of use --rebuild option to rebuild Git repository.",
                        listener.getGitDir());
            }
            // Translator settings and Git config are rewritten only when the listener's svn path
            // does not match this project.
            if (!listener.matchesSvnPath(getProjectInfo())) {
                listener.writeTranslatorSettings();
                listener.writeGitConfig();
            }
        }

        listener.handleFile(getBackupDir(), latestRevision, getRepositoryFormat());

        listener.installHooks(null);
        return backup;
    }

    private void restoreBackups(List<FileMapping> list) throws TranslatorException {
        // Each backup is restored in list order; the first failure throws and leaves the rest
        // unrestored.
        for (FileMapping source : list) {
            getRepositoryFormat().restore(source);
            restoreBackup(source);
        }
    }

    private void restoreBackup(FileMapping backedUp) throws TranslatorException {
        File repository = backedUp.getSource();
        // The current repository is deleted before the backup is renamed into its place, so if the
        // rename fails the deleted copy is not brought back.
        IoUtils.deleteRecursively(repository);

        File backup = backedUp.getTarget();
        try {
            SVNFileUtil.rename(backup, repository);
        } catch (SVNException ex) {
            failRestore(ex, backup);
        }
    }

    /**
     * Always throws: with a cause its message is appended, without one only the backup path is
     * given.
     */
    private void failRestore(Throwable ex, File backup) throws TranslatorException {
        if (ex == null) {
            throw TranslatorException.createFormatted("Unable to restore git repository from backup at '%s'.", backup);
        } else {
            throw TranslatorException.create(ex, "Unable to restore git repository from backup at '%s': %s.",
                    backup, ex.getMessage());
        }
    }

}

/*
 * Represents a Subversion repository on disk that the translator installs into, synchronizes with
 * Git and uninstalls from. Factory methods resolve a directory into a path layout, and most
 * operations work from that layout and from the repository config loaded through the base class.
 * Installation uses collectLocations and checkMinRevision from the RepositoryInstaller that
 * getState returns. Synchronization goes through the RepositorySync from getRepositoryFiles.
 * executeCommand performs removal under an exclusive lock after stopping the daemon. Several
 * methods build per-location ChangeListener objects, from getLocations or from
 * listLocations(config), and visit them in order; some steps push follow-up tasks onto a
 * caller-supplied TaskQueue.
 */
package org.tmatesoft.translator.repository;

import app.soldevel.IoUtils;
import app.repo.ops.SvnUrl;
import app.errors.RepoException;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.io.fs.FSCommitter;
import org.tmatesoft.svn.core.internal.io.fs.FSFS;
import org.tmatesoft.svn.core.internal.io.fs.FSRepositoryFactory;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.translator.command.AbstractCommandOptions;
import org.tmatesoft.translator.command.ConfigUpdater;
import org.tmatesoft.translator.command.ConfigurationListener;
import org.tmatesoft.translator.command.PathList;
import org.tmatesoft.translator.command.ProgressListener2;
import org.tmatesoft.translator.command.StageListener;
import org.tmatesoft.translator.tasks.ApplyOperationTask;
import org.tmatesoft.translator.tasks.CreateDirectoryTask;
import org.tmatesoft.translator.tasks.DeleteTask;
import org.tmatesoft.translator.tasks.TaskQueue;
import org.tmatesoft.translator.config.ConfigLoader;
import org.tmatesoft.translator.config.ConfigLocation;
import org.tmatesoft.translator.config.RepositoryConfig;
import org.tmatesoft.translator.daemon.DaemonClient;
import org.tmatesoft.translator.logging.ErrorLog;
import org.tmatesoft.translator.process.PidFile;
import org.tmatesoft.translator.sync.AbstractRepository;
import org.tmatesoft.translator.sync.Author;
import org.tmatesoft.translator.sync.ChangeListener;
import org.tmatesoft.translator.sync.CommandContext;
import org.tmatesoft.translator.sync.Configuration;
import org.tmatesoft.translator.sync.ConversionDirection;
import org.tmatesoft.translator.sync.FileLock;
import org.tmatesoft.translator.sync.HookManager;
import org.tmatesoft.translator.sync.HookRepositoryUtil;
import org.tmatesoft.translator.sync.ProjectTask;
import org.tmatesoft.translator.sync.RepositoryFiles;
import org.tmatesoft.translator.sync.SvnCleanupOption;
import org.tmatesoft.translator.sync.TranslationRoot;
import org.tmatesoft.translator.sync.TranslationRoots;
import org.tmatesoft.translator.sync.TranslatorBase;
import org.tmatesoft.translator.util.CommandException;
import org.tmatesoft.translator.util.ConfigException;
import org.tmatesoft.translator.util.ConfigurationException;
import org.tmatesoft.translator.util.Environment;
import org.tmatesoft.translator.util.FileUtils;
import org.tmatesoft.translator.util.ProductInfo;
import org.tmatesoft.translator.util.TranslatorException;

public class SvnRepository extends AbstractRepository {
    public static final String REFS_PREFIX = "refs/svn/";

    static {
        FSRepositoryFactory.setup();
        FSCommitter.setAutoUnlock(true);
    }

    public static SvnRepository open(File dir) throws TranslatorException {
        return open(dir, Environment.createPlatform());
    }

    public static SvnRepository open(File dir, Environment env) throws TranslatorException {
        return create(RepositoryLocator.forPath(dir), env);
    }

    public static SvnRepository create(Configuration rootDir, Environment env) {
        return new SvnRepository(rootDir, env);
    }

    private SvnRepository(Configuration root, Environment env){
        super(env, root);
    }

    /**
     * A directory counts as a repository only if SVNKit can open it through its file URL and
     * connect to it; any failure to open is logged and gives false.
     */
    public boolean isRepository() {
        File rootDir = getRootDirectory();
        if (!rootDir.isDirectory()) {
            return false;
        }
        // Simple repository check
        try {
            SVNRepository svn = SVNRepositoryFactory.create(SvnUrl.fromFile(rootDir).getUrl());
            svn.testConnection();
            return true;
        } catch (SVNException e) {
            ErrorLog.getInstance().logException(e);
        } catch (app.errors.ConfigException e) {
            ErrorLog.getInstance().logException(e);
        }
        return false;
    }

    public void backupExistingFile(TaskQueue queue) throws TranslatorException {
        // A null queue is replaced so the push calls below need no null checks.
        if (queue == null) {
            queue = TaskQueue.EMPTY;
        }
        File baseDir = getRootDirectory();
        // A base directory created here is queued for deletion along with the other queued work.
        if (!baseDir.exists()) {
            IoUtils.makeDirectory(baseDir);
            queue.push(new DeleteTask(baseDir));
        }
        // Non-empty content that isn't a repository is rejected instead of being overwritten.
        if (hasContent() && !isRepository()) {
            throw CommandException.createFormatted("'%s' directory already exists and it is not a Subversion repository.", baseDir);
        }
        if (!isRepository()) {
            // A repository is created only when none exists; an existing one is left as it is.
            createLocalRepository();
            queue.push(new CreateDirectoryTask(baseDir));
        }
    }

    public void createLocalRepository() throws TranslatorException {
        File baseDir = getRootDirectory();
        File tmpDir = null;
        try {
            // The repository is built in a temporary directory and then copied into place; the
            // finally block deletes the temp directory whether or not the steps succeed.
            tmpDir = SVNFileUtil.createTempDirectory(ProductInfo.getInstance().getName());
            SVNRepositoryFactory.createLocalRepository(tmpDir, false, true);
            SVNFileUtil.copy(tmpDir, baseDir, false, false);
        } catch (SVNException e) {
            throw TranslatorException.createFromCause(e);
        } finally {
            SVNFileUtil.deleteAll(tmpDir, true);
        }
    }

    long checkMinRevision(long minRevision, SvnUrl export) throws TranslatorException {
        // Zero or a negative number means no minimal revision and is reported as -1 without
        // opening the repository.
        if (minRevision <= 0L) {
            return -1L;
        }

        SVNRepository svn = null;
        try {
            svn = SVNRepositoryFactory.create(HookRepositoryUtil.resolveUrl(export, getRootDirectory()).getUrl());
            long lastRev = svn.getLatestRevision();
            // A minimal revision equal to the latest revision is accepted; only a larger number
            // fails.
            if (lastRev < minRevision) {
                throw ConfigurationException.createFormatted("Minimal revision %s exceeds the latest repository revision %s.", minRevision, lastRev);
            }
            return minRevision;
        } catch (SVNException e) {
            throw TranslatorException.createFromCause(e);
        } finally {
            // The session is closed on every path, including when the check throws.
            if (svn != null) {
                svn.closeSession();
            }
        }
    }

    List collectLocations(SvnUrl export, ConfigurationListener listeners, CommandContext extras) throws TranslatorException {
        // onDetectionStart is called before the roots are loaded, and onMappingsLoaded is called
        // last from the finally block.
        listeners.onDetectionStart();
        // The returned list stays mutable; the listener only sees an unmodifiable view of it.
        List result = new ArrayList();
        try {
            TranslationRoots roots = TranslationRoots.load(HookRepositoryUtil.resolveUrl(export, getRootDirectory()), extras);
            List translationRoots = roots.getTranslationRoots();
            // A single root keeps the plain names 'default' and '.git'. With several roots,
            // pickShortName chooses each short name against the names already used, so a short
            // name 'proj' yields 'git/proj.git'. Zero roots give an empty list.
            if (translationRoots.size() == 1) {
                result.add(createLocation((TranslationRoot) translationRoots.get(0)));
            } else {
                Set referenceNamesUsed = new HashSet();
                for (Iterator iter = translationRoots.iterator(); iter.hasNext();) {
                    TranslationRoot rootPath = (TranslationRoot) iter.next();
                    String branch = TranslationRoots.pickShortName(referenceNamesUsed, rootPath.getRoot());
                    referenceNamesUsed.add(branch);
                    String refName = "git/" + branch + ".git";
                    result.add(new RepositoryPaths(this, branch, refName, rootPath));
                }
            }
        } finally {
            // Because this runs in finally, the listener also receives the partly filled list when
            // loading fails.
            listeners.onMappingsLoaded(Collections.unmodifiableList(result));
        }
        return result;
    }

    RepositoryPaths createLocation(TranslationRoot rootPath) {
        return new RepositoryPaths(this, "default", ".git", rootPath);
    }

    public void clearCache() throws TranslatorException{
        File source = getPaths().getSvnDir();
        File target = getPaths().getDataDir();

        // The updater copies from the svn dir to the data dir first; diagnostics then run on each
        // location, but only when the source is a directory.
        ConfigUpdater updater = new ConfigUpdater(this);
        updater.setSourceDir(source);
        updater.setTargetDir(target);
        updater.update();

        if (source.isDirectory()) {
            List locations = this.getLocations();
            for (Iterator it = locations.iterator(); it.hasNext();) {
                ChangeListener location = (ChangeListener) it.next();
                location.runDiagnostics();
            }
        }
    }

    @Override
    public RepositoryFiles getRepositoryFiles() throws ConfigException {
        return RepositorySync.create(this, getRepositoryConfig());
    }

    @Override
    public TranslatorBase getState() {
        return new RepositoryInstaller(this);
    }

    @Override
    public ProjectTask getUserVisibleConfig() {
        return new SyncTask(this);
    }

    @Override
    public ProjectTask getActiveConfig() {
        return new InitialSync(this);
    }

    public void updateMirror(TaskQueue queue) throws TranslatorException {
        RepositoryConfig config = getRepositoryConfig();
        // Validate-only mode is passed to both hook installs as their locked flag.
        boolean locked = config.isValidateOnly();
        String branch = config.getRepository().getJavaCommand();

        PathList paths = PathList.ofBaseAndPath(getRootDirectory(), branch);
        // When the configured path is a directory under the root, hooks are installed only if the
        // daemon version check passes; otherwise they are installed unconditionally.
        boolean push = PathList.isDirectoryPath(getRootDirectory(), branch);

        HookManager manager = HookManager.createForSvn(getRootDirectory(), getEnvironment().getOperatingSystem(), config);

        if (push ? ProjectTask.verifyDaemonVersion(this, manager.areSvnHooksInstalled()) : true) {
            boolean quiet = config.isQuiet();
            manager.installSvnHooks(paths, config.getSections(), locked, quiet);
            manager.installSvnHooksForEntries(paths, config.getSections(), config.getSectionNames(), locked, quiet);
            // The apply task is queued only when the hooks were installed.
            queue.push(new ApplyOperationTask(getRootDirectory(), getEnvironment(), config));
        }
    }

    public ConversionDirection detectSyncDirection(File gitDir, long minRevision, boolean force, RepositoryConfig config) throws TranslatorException {
        // An explicit Git directory means Git to Subversion, and force means Subversion to Git;
        // both skip the per-location checks.
        if (gitDir != null) {
            return ConversionDirection.GIT_TO_SVN;
        }
        if (force) {
            return ConversionDirection.SVN_TO_GIT;
        }

        // Check each Git repository.
        for (ChangeListener location : (List<ChangeListener>) getLocations()) {
            File gitLoc = location.getGitDir();
            // A location without a Git repository is only checked to be a missing or effectively
            // empty directory and is then skipped; a plain file or a non-empty directory is an
            // error.
            if (!location.isGitRepository()) {
                if (gitLoc.isFile()) {
                    throw ConfigException.createFormatted("Wrong Git repository path is specified in '%s'.", getPaths().getConfigFile());
                }
                if (gitLoc.isDirectory() && !FileUtils.isEffectivelyEmpty(gitLoc)) {
                    throw ConfigException.createFormatted("Cannot create Git repository in '%s': the directory is not a bare Git repository and is not empty.", gitLoc);
                }
                continue;
            }
            boolean hasRemote;
            try {
                hasRemote = location.checkRemote(null).hasRevisions();
            } catch (Throwable e) {
                // When the remote check fails, a positive minimal revision is taken to mean the
                // Subversion side has revisions.
                hasRemote = minRevision > 0;
            }
            boolean hasLocal = location.hasLocalChanges();
            // The first location with content on exactly one side decides the direction, and
            // content on both sides aborts. If no location decides, the result is Subversion to
            // Git.
            if (hasRemote && hasLocal) {
                throw ConfigurationException.createFormatted("Both Subversion repository '%s'\nand Git repository '%s'\nare not empty and cannot be synchronized.\n\n" +
                        "Run the following command to rebuild Git repositories from scratch:\n" +
                        "\t%s install %s %s", getRootDirectory(), location.getGitDir(), ProductInfo.getInstance().getScriptName(), AbstractCommandOptions.REBUILD.getPrefixedName(),
                        getRootDirectory());
            } else if (hasRemote) {
                // Sync SVN -> Git
                return ConversionDirection.SVN_TO_GIT;
            } else if (hasLocal) {
                // Sync Git -> SVN
                return ConversionDirection.GIT_TO_SVN;
            }
        }
        return ConversionDirection.SVN_TO_GIT;
    }

    public List collectNonWritableSvnFiles() throws ConfigException {
        long start = System.currentTimeMillis();
        // Subversion lock directories and each location's Git files go into the same list, which
        // is returned as an unmodifiable view.
        List result = new ArrayList();
        // Collect files from both SVN and GIT sides separately.
        addSvnLockPaths(result);
        for (Iterator locations = getLocations().iterator(); locations.hasNext();) {
            ChangeListener sync = (ChangeListener) locations.next();
            sync.collectGitFiles(result);
        }

        long finish = System.currentTimeMillis();
        long delta = finish - start;
        ErrorLog.getInstance().logFormatted("Non writable svn files lookup took %s milliseconds", delta);
        return Collections.unmodifiableList(result);
    }

    /**
     * Adds each FSFS directory that a new revision would be written into and that isn't writable:
     * the parents of the next revision and revision-properties files, the revs dir and the
     * revprops root. A null list is replaced by a new one. If the youngest revision can't be read,
     * the error is logged and revision 0 is used.
     */
    private List addSvnLockPaths(List paths) {
        if (paths == null) {
            paths = new ArrayList();
        }

        File workDir = getPaths().getWorkDir();

        FSFS fsfs = new FSFS(workDir);
        long youngestRev = 0;
        try {
            youngestRev = fsfs.getYoungestRevision();
        } catch (SVNException exception) {
            ErrorLog.getInstance().logException(exception);
        }
        File revisionFile = fsfs.getNewRevisionFile(youngestRev);
        File dirForLocks = revisionFile.getParentFile();
        if (!FileUtils.isWritableDirectory(dirForLocks)) {
            paths.add(dirForLocks);
        }
        File revisionPropertiesFile = fsfs.getNewRevisionPropertiesFile(youngestRev);
        File dirForPropertiesLock = revisionPropertiesFile.getParentFile();
        if (!FileUtils.isWritableDirectory(dirForPropertiesLock)) {
            paths.add(dirForPropertiesLock);
        }
        File dbRevsDir = fsfs.getDBRevsDir();
        if (!FileUtils.isWritableDirectory(dbRevsDir)) {
            paths.add(dbRevsDir);
        }
        File revisionPropertiesRoot = fsfs.getRevisionPropertiesRoot();
        if (!FileUtils.isWritableDirectory(revisionPropertiesRoot)) {
            paths.add(revisionPropertiesRoot);
        }

        return paths;
    }

    public List collectNonWritableGitFiles() {
        long start = System.currentTimeMillis();
        List result = new ArrayList();

        RepositoryConfig config;
        try {
            config = getRepositoryConfig();
        } catch (TranslatorException e) {
            // A config that fails to load gives an empty list instead of an error.
            return Collections.emptyList();
        }
        Set paths = config.getLocations();
        for (Iterator it = paths.iterator(); it.hasNext();) {
            ConfigLocation location = (ConfigLocation) it.next();
            // Listeners are built here directly from the config's locations, not through
            // getLocations as in collectNonWritableSvnFiles.
            ChangeListener sync = new ChangeListener(this, config, location);
            sync.collectGitFiles(result);
        }

        long finish = System.currentTimeMillis();
        long delta = finish - start;
        ErrorLog.getInstance().logFormatted("Non writable git files lookup took %s milliseconds", delta);
        return Collections.unmodifiableList(result);
    }

    public void collectLockFiles() throws ConfigException {
        List svnFiles = new ArrayList();
        // The Subversion-side directories (db, locks, hooks, and data when it exists) are set
        // writable, and the Git-side and process files below are then passed with writable set to
        // false.
        svnFiles.add(getPaths().getDbDir());
        svnFiles.add(getPaths().getLocksDir());
        svnFiles.add(getPaths().getHooksDir());
        File dataDir = getPaths().getDataDir();
        if (dataDir.exists()) {
            svnFiles.add(dataDir);
        }

        getEnvironment().setWritable(true, (File[]) svnFiles.toArray(new File[svnFiles.size()]));

        RepositoryConfig config = getRepositoryConfig();

        List gitFiles = new ArrayList();

        gitFiles.add(config.getSourceDir());
        File targetDir = config.getTargetDir();
        // The parent of the target dir is listed, not the target dir itself.
        File repoDir = targetDir.getParentFile();
        gitFiles.add(repoDir);

        File svnRepoDir = config.getRepository().getExecutable();
        if (svnRepoDir.exists()) {
            gitFiles.add(svnRepoDir);
        }

        // The lock file derived from that path is included only when it exists.
        File svnPidFile = PidFile.lockFileFor(svnRepoDir);
        if (svnPidFile.exists()) {
            gitFiles.add(svnPidFile);
        }

        File workDir = svnRepoDir.getParentFile();
        gitFiles.add(workDir);

        getEnvironment().setWritable(false, (File[]) gitFiles.toArray(new File[gitFiles.size()]));
    }

    @Override
    public void executeCommand(boolean force, ProgressListener2 progress, StageListener stage, CommandContext extras) throws TranslatorException {
        // A null listener is replaced by the no-op listener.
        if (progress == null) {
            progress = ProgressListener2.NO_OP_PROGRESS;
        }

        if (!isRepository()) {
            throw CommandException.createFormatted("'%s' is not a Subversion repository.", getRootDirectory());
        }

        boolean removedAnything = false;

        FileLock lock = null;
        RepositoryConfig config;
        try {
            // Config comes from the info file first, then from the backup config file; with
            // neither, no lock is taken and the daemon isn't contacted.
            if (hasInfoFile()) {
                config = getRepositoryConfig();
            } else if (hasBackupFile()) {
                config = ConfigLoader.load(RefMappings.fromRepositoryRoot(getPaths()));
            } else {
                config = null;
            }
            if (config != null) {
                lock = acquireLock(config, stage, extras);
                if (lock == null) {
                    throw ConfigurationException.createFormatted("Failed to obtain exclusive lock on '%s'.", getRootDirectory());
                }
                // Waits up to 30000 ms for the daemon to stop. If shutdown reports failure, the
                // command returns early with nothing removed, and the finally block still releases
                // the lock.
                if (!new DaemonClient(config, getPaths(), getEnvironment(), extras, "uninstall command").shutdown(true, 30000, stage)) {
                    return;
                }
            }
            EnumSet options;
            // Force selects every cleanup option; otherwise no options are passed.
            if (force) {
                options = EnumSet.allOf(SvnCleanupOption.class);
            } else {
                options = EnumSet.noneOf(SvnCleanupOption.class);
            }
            updateLocations(config, options, progress);
            // removedAnything gathers results with |=, so each step runs even after an earlier one
            // reports a removal.
            removedAnything |= removeStaleFiles(config);
            removedAnything |= deleteDataFiles();
        } finally {
            if (lock != null) {
                lock.release();
            }
        }
        // Repository files are deleted only under force, and only after the lock has been
        // released.
        if (force) {
            removedAnything |= deleteRepositoryFiles(config);
        }
        // Progress ends with onSkip if anything was removed and with onCancel if nothing was.
        if (removedAnything) {
            progress.onSkip();
        } else {
            progress.onCancel();
        }
    }

    @Override
    protected void prepareInstall() throws TranslatorException {
        // Reads the config from the backup config file, not the info file, and validates every
        // location against the latest revision. The Git path checks match those in
        // detectSyncDirection, but a location without a Git repository is still validated.
        RepositoryConfig config = ConfigLoader.load(RefMappings.fromRepositoryRoot(getPaths()));
        long minRev = getLatestRevision(config);
        for (ChangeListener location : (List<ChangeListener>) listLocations(config)) {
            if (!location.isGitRepository()) {
                File gitLoc = location.getGitDir();
                if (gitLoc.isFile()) {
                    throw ConfigException.createFormatted("Wrong Git repository path is specified in '%s'.", getPaths().getConfigFile());
                }
                if (gitLoc.isDirectory() && !FileUtils.isEffectivelyEmpty(gitLoc)) {
                    throw ConfigException.createFormatted("Cannot create Git repository in '%s': the directory is not a bare Git repository and is not empty.", gitLoc);
                }
            }
            location.validateConfig(minRev);
        }
    }

    @Override
    public Author getLocation() throws TranslatorException {
        // A missing, empty or unreadable UUID file makes this throw.
        String uuid = readRepositoryUuid(getPaths().getUuidFile());
        if (uuid == null) {
            throw TranslatorException.createFormatted("Failed to fetch repository UUID.");
        }
        return Author.fromUuid(uuid);
    }

    private String readRepositoryUuid(File exportFile) {
        try {
            byte[] uuid;
            uuid = IoUtils.readFileBytes(exportFile);
            if (uuid != null && uuid.length > 0) {
                // Content is decoded as UTF-8 and trimmed, so a trailing newline is not part of
                // the UUID.
                return new String(uuid, "UTF-8").trim();
            }
            ErrorLog.getInstance().logFormatted("Failed to read repository UUID from '%s'", exportFile);
        } catch (RepoException e) {
            ErrorLog.getInstance().logException(e);
        } catch (UnsupportedEncodingException e) {
            ErrorLog.getInstance().logException(e);
        }
        return null;
    }

    private boolean removeStaleFiles(RepositoryConfig config) throws TranslatorException {
        HookManager svnHooks = HookManager.createForSvn(getRootDirectory(), getEnvironment().getOperatingSystem(), config);
        // Whether the pre-commit hook is fast is read before the hooks are uninstalled, and that
        // result is what executeCommand counts as a removal.
        boolean fastHooks = svnHooks.isFastHook(getPaths().getPreCommitHook(getEnvironment().getOperatingSystem()));
        svnHooks.uninstallSvnHooks();
        // The post-commit hook file is deleted separately after the uninstall.
        deleteFileSilently(getPaths().getPostCommitHook(getEnvironment().getOperatingSystem()));
        return fastHooks;
    }
}

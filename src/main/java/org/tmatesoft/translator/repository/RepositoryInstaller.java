/*
 * Installs translation support into an existing Subversion repository by checking the target,
 * creating the translator directories, writing the initial config and finally recording the
 * repository format. execute drives the whole sequence. The helpers it calls share one RefMappings
 * snapshot opened from the repository root, which configureRefs, configureLocation and
 * configureSyncDir fill in before it is saved. The minimal revision is set by resetDefaults or
 * configure, validated against the repository, and then written to each remote. The ownership
 * check decides whether the config is enabled, and it can abort the install when neither user nor
 * group match.
 */
package org.tmatesoft.translator.repository;

import app.repo.ops.SvnUrl;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.ObjectUtils;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.translator.command.ImportCommand;
import org.tmatesoft.translator.command.WorkingCopyMarker;
import org.tmatesoft.translator.tasks.DeleteTask;
import org.tmatesoft.translator.config.ClientConfig;
import org.tmatesoft.translator.config.ConfigFile;
import org.tmatesoft.translator.config.GitConfigWriter;
import org.tmatesoft.translator.config.ServerGroup;
import org.tmatesoft.translator.logging.ErrorLog;
import org.tmatesoft.translator.process.ConsoleReporter;
import org.tmatesoft.translator.sync.TranslatorBase;
import org.tmatesoft.translator.util.ConfigFormatter;
import org.tmatesoft.translator.util.ConfigurationException;
import org.tmatesoft.translator.util.CommandException;
import org.tmatesoft.translator.util.FileOwner;
import org.tmatesoft.translator.util.FileUtils;
import org.tmatesoft.translator.util.OperatingSystem;
import org.tmatesoft.translator.util.TranslatorException;

public class RepositoryInstaller extends TranslatorBase {

    /**
     * Minimal revision requested by the import command; any negative value means none, and
     * getMinRevision reports every negative value as -1.
     */
    private long minRevision;
    private SvnUrl syncHandler;

    public RepositoryInstaller(SvnRepository repository) {
        super(repository);
        // Sets minRevision to -1, so an installer that is never configured asks for no minimal
        // revision.
        resetDefaults();
    }

    public long getMinRevision() {
        if (minRevision < 0) {
            return -1L;
        }
        return minRevision;
    }

    public RepositoryInstaller setMinRevision(long minRevision) {
        this.minRevision = minRevision;
        return this;
    }

    public SvnUrl getSyncHandler() {
        return syncHandler;
    }

    private SvnRepository getRepository() {
        return (SvnRepository) getContext();
    }

    @Override
    public RepositoryInstaller resetDefaults() {
        super.resetDefaults();
        return setMinRevision(-1L);
    }

    @Override
    public RepositoryInstaller configure(ImportCommand cmd) {
        super.configure(cmd);
        return setMinRevision(cmd.getMinimalRevision());
    }

    @Override
    public void execute() throws TranslatorException {
        // Refuses a directory that is not a repository and a repository that already has a backup
        // file, so installation runs only once per repository.
        if (!getRepository().isRepository()) {
            throw CommandException.createFormatted("'%s' is not a Subversion repository.", getWorkingDir());
        }
        if (getRepository().hasBackupFile()) {
            throw ConfigurationException.createFormatted("The repository at '%s' is already configured.", getWorkingDir());
        }
        // Creates the config, data, log and lib directories through the options object before
        // anything is written into them.
        getOptions().createDirectory(getConfig().getConfigDir());
        getOptions().createDirectory(getConfig().getDataDir());
        getOptions().createDirectory(getConfig().getLogDir());
        getOptions().createDirectory(getConfig().getLibDir());

        // Cancellation is checked after the directories exist and again before saving, so a
        // cancelled run stops before the config is written.
        getExtras().checkCancelled();

        File workDir = getConfig().getLibDir();
        WorkingCopyMarker marker = WorkingCopyMarker.fromInstallation(getLogger());
        // No marker counts as no VCS install; this flag later chooses between the lib dir and the
        // logger's class path as the cache directory.
        boolean vcsInstall = (marker == null) ? false : marker.installIfNeeded(workDir);
        File authorsFile = getConfig().getAuthorsFile();
        // The authors file is written with only a commented header, and only when it doesn't exist
        // yet, so existing author mappings are kept.
        if (!authorsFile.exists()) {
            getOptions().deleteFile(authorsFile);
            writeAuthors(authorsFile);
        }
        // Returns -1 for a request of zero or less, otherwise the requested number once it is
        // known not to exceed the latest revision; asking for 500 in a repository at revision 300
        // fails here.
        long minimalRevision = getRepository().checkMinRevision(getMinRevision(), getSyncHandler());

        RefMappings refs = RefMappings.fromRepositoryRoot(getConfig());
        refs.loadConfig();
        // Ownership is computed before any remote is written because it sets whether the whole
        // config is enabled.
        boolean ownership = configureOwnership();
        configureRefs(refs, ownership);
        List locations = getRepository().collectLocations(getSyncHandler(), getMode(), getExtras());
        // Each detected location becomes one remote section keyed by its name, and all of them get
        // the same validated minimal revision.
        for (Iterator it = locations.iterator(); it.hasNext(); ) {
            RepositoryPaths location = (RepositoryPaths) it.next();
            configureLocation(refs, location, minimalRevision);
        }
        configureSyncDir(refs.getConfig(), workDir, vcsInstall);
        getExtras().checkCancelled();
        refs.reloadConfig();
        refs.saveConfig();

        // Queues deletion of the config file on the options object once the file has been saved.
        getOptions().push(new DeleteTask(refs.getConfigFile()));

        // The repository format is written last, after the config is saved.
        getRepository().writeFormat();
    }

    private void writeAuthors(File authorsFile) {
        // A write failure is only logged; installation continues with whatever authors file
        // exists.
        String headerText = ConfigFormatter.getInstance().getSectionHeader("authors");
        String header = GitConfigWriter.toComment(headerText);
        try {
            SVNFileUtil.writeToFile(authorsFile, header + "\n", "UTF-8");
        } catch (SVNException e) {
            ErrorLog.getInstance().logException(e);
        }
    }

    private RefMappings configureRefs(RefMappings refs, boolean ownership) {
        refs.setEnabled(ownership);
        refs.setRootDir(getConfig().getLogDir());
        refs.setOutputDir(getConfig().getErrorLogDir());
        refs.setPathPrefixFile(getConfig().getAuthorsFile());
        refs.setConfigName(getLocalHostName());
        return refs;
    }

    private void configureLocation(RefMappings refs, RepositoryPaths location, long minRev) {
        ServerGroup remote = refs.getRemote(location.getName());
        remote.setTranslationRoot(location.getSvnPath());
        remote.setRepository(location.getGitPath());
        remote.setPathEncoding("UTF-8");
        remote.setTrunk(location.getBranchName() + ":" + "refs/heads/master");
        remote.setBranches(location.getRefName() + "/*" + ":" + "refs/heads/" + "*");
        remote.setShelves(location.getRemoteName() + "/*" + ":" + "refs/shelves/" + "*");
        remote.setTags(location.getUrl() + "/*" + ":" + "refs/tags/" + "*");
        remote.setMinimalRevision(minRev);
        remote.setKeepGitCommitTime(false);
    }

    private void configureSyncDir(ConfigFile refs, File syncDir, boolean vcsDir) {
        ClientConfig configDir = new ClientConfig(refs);
        // The retry limit is written explicitly as 0; the cache dir is the lib directory when the
        // marker installed into it, otherwise the logger's class path.
        configDir.setConfigDirOrDefault(getConfig().getPidFile());
        configDir.setRetryLimit(0);
        if (vcsDir) {
            configDir.setCacheDir(syncDir);
        } else {
            configDir.setCacheDirPath(getLogger().getClassPath());
        }
    }

    /**
     * Returns whether the config should be enabled. It returns false on Windows, when the owner
     * lookup fails, or when the current user is root or owns the repository. It returns true when
     * only the group matches, as for current user alice:dev on a repository owned by bob:dev. When
     * neither user nor group matches, it throws a message naming both possible changes.
     */
    private boolean configureOwnership() throws TranslatorException {
        if (getLogger().getOperatingSystem() == OperatingSystem.WINDOWS) {
            return false;
        }
        String user;
        String group;
        String repoUser;
        String repoGroup;
        try {
            FileOwner owner = FileUtils.getCurrentOwner();
            user = owner.getUser();
            group = owner.getGroup();
            FileOwner repoOwner = FileUtils.getFileOwner(getWorkingDir());
            repoUser = repoOwner.getUser();
            repoGroup = repoOwner.getGroup();

            // A root user is treated like the owner, so the group comparison is never consulted
            // for root.
            boolean rootUser = "root".equals(user);
            boolean userMatcher = ObjectUtils.equals(user, repoUser);
            boolean groupMatches = ObjectUtils.equals(group, repoGroup);
            if (userMatcher || rootUser) {
                // The mode is told about the comparison in both accepted cases; the boolean says
                // whether the match was by group only.
                getMode().onOwnerMismatch(false, user, group, repoUser, repoGroup);
                return false;
            }
            if (groupMatches) {
                getMode().onOwnerMismatch(true, user, group, repoUser, repoGroup);
                return true;
            }
        } catch (TranslatorException e) {
            ErrorLog.getInstance().logException(e);
            return false;
        }
        throw ConfigurationException.createFormatted("Unable to configure repository at %s: current user and group (%s:%s) do " +
                "not match repository owner (%s:%s).\n" +
                "Either change current user primary group to '%s', or change repository owner user and/or group to %s:%s.", ConsoleReporter.quoteIfNeeded(getWorkingDir().getAbsolutePath()),
                user, group, repoUser, repoGroup,
                repoGroup, user, group);
    }
}

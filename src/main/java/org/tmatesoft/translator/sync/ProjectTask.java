/*
 * Base for project-level commands: it holds the repository context and optional collaborators, and
 * offers shared steps that subclasses run. These steps write, update, deliver and delete report
 * files, stop the daemon under an exclusive lock, check configuration changes, apply registration
 * and stamp configuration. Each unset collaborator falls back to a no-op instance, so the steps
 * never test for null. The report helpers all work on the config's target directory and notify the
 * repositoryFormat listener.
 */
package org.tmatesoft.translator.sync;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import app.soldevel.IoUtils;
import app.errors.RepoException;
import org.tmatesoft.translator.daemon.SectionSettings;
import org.tmatesoft.translator.command.AbstractCommandOptions;
import org.tmatesoft.translator.command.ExecutionListener;
import org.tmatesoft.translator.command.StageListener;
import org.tmatesoft.translator.command.TranslationListener;
import org.tmatesoft.translator.tasks.DeleteTask;
import org.tmatesoft.translator.tasks.TaskQueue;
import org.tmatesoft.translator.config.ConfigLoader;
import org.tmatesoft.translator.config.ConfigLocation;
import org.tmatesoft.translator.config.ConfigSnapshot;
import org.tmatesoft.translator.config.RepositoryConfig;
import org.tmatesoft.translator.config.RepositoryConfig2;
import org.tmatesoft.translator.daemon.DaemonClient;
import org.tmatesoft.translator.logging.ErrorLog;
import org.tmatesoft.translator.license.LicenseRequest;
import org.tmatesoft.translator.process.ConsoleReporter;
import org.tmatesoft.translator.process.PidFile;
import org.tmatesoft.translator.util.RegistrationKeyException;
import org.tmatesoft.translator.util.ConfigurationException;
import org.tmatesoft.translator.util.Environment;
import org.tmatesoft.translator.util.InstallationReport;
import org.tmatesoft.translator.util.ProductInfo;
import org.tmatesoft.translator.util.TranslatorException;

public abstract class ProjectTask {

    private AbstractRepository context;

    /**
     * Set by applyPreset from the command's isRebuild value.
     */
    private boolean verbose;
    private TranslationListener repositoryFormat;
    /**
     * Receives tasks pushed by the report helpers, such as deletion of the installation report.
     */
    private TaskQueue commitMode;
    private StageListener layout;
    private CommandContext settings;

    protected ProjectTask(AbstractRepository context) {
        this.context = context;
    }

    protected AbstractRepository getContext() {
        return context;
    }

    public abstract void run() throws TranslatorException;

    public Configuration getProjectInfo() {
        return getContext().getPaths();
    }

    public File getProjectDir() {
        return getContext().getRootDirectory();
    }

    public Environment getEnvironment() {
        return getContext().getEnvironment();
    }

    public boolean isVerbose() {
        return verbose;
    }

    public ProjectTask setVerbose(boolean verbose) {
        this.verbose = verbose;
        return this;
    }

    public TaskQueue getCommitMode() {
        // Getters of optional collaborators return EMPTY or NONE instances when unset, so callers
        // never receive null.
        if (commitMode == null) {
            return TaskQueue.EMPTY;
        }
        return commitMode;
    }

    public ProjectTask setCommitMode(TaskQueue commitMode) {
        this.commitMode = commitMode;
        return this;
    }

    public TranslationListener getRepositoryFormat() {
        if (repositoryFormat == null) {
            return TranslationListener.EMPTY;
        }
        return repositoryFormat;
    }

    public ProjectTask setRepositoryFormat(TranslationListener repositoryFormat) {
        this.repositoryFormat = repositoryFormat;
        return this;
    }

    public StageListener getLayout() {
        if (layout == null) {
            return StageListener.EMPTY;
        }
        return layout;
    }

    public void setLayout(StageListener layout) {
        this.layout = layout;
    }

    public CommandContext getSettings() {
        if (settings == null) {
            return CommandContext.NONE;
        }
        return settings;
    }

    public ProjectTask setSettings(CommandContext settings) {
        this.settings = settings;
        return this;
    }

    /**
     * Replaces the queue, report listener and context with their no-op instances; verbose and
     * layout keep their values.
     */
    public ProjectTask resetSettings() {
        return setCommitMode(TaskQueue.EMPTY)
                .setRepositoryFormat(TranslationListener.EMPTY)
                .setSettings(CommandContext.NONE);
    }

    public ProjectTask applyPreset(AbstractCommandOptions command) {
        return setVerbose(command.isRebuild());
    }

    /**
     * Writes a new installation report to the config's target directory and queues its deletion.
     * Example: SVN_TO_GIT picks the import message with flags (false, true); GIT_TO_SVN picks the
     * install message with flags (true, false); any other direction picks the install message with
     * both flags false.
     */
    protected InstallationReport createInstallationReport(RepositoryConfig config, ConversionDirection direction) {
        File reportFile = config.getTargetDir();
        boolean svnToGit = direction == ConversionDirection.SVN_TO_GIT;
        boolean gitToSvn = direction == ConversionDirection.GIT_TO_SVN;
        String message;
        if (!svnToGit) {
            message = ConsoleReporter.getInstallReportMessage();
        } else {
            message = ConsoleReporter.getImportReportMessage();
        }
        InstallationReport report = InstallationReport.create(message, gitToSvn, svnToGit);
        report.save(reportFile);
        // The file is not removed here; it is handed to the commit-mode queue as a DeleteTask.
        getCommitMode().push(new DeleteTask(reportFile));
        ErrorLog.getInstance().logFormatted("Created installation report:\n%s", report);
        return report;
    }

    protected InstallationReport updateInstallationReport(RepositoryConfig config) {
        File reportFile = config.getTargetDir();
        // An update report carries both direction flags as false and is not queued for deletion.
        InstallationReport report = InstallationReport.create(ConsoleReporter.getUpdateReportMessage(), false, false);
        report.save(reportFile);
        ErrorLog.getInstance().logFormatted("Updated installation report:\n%s", report);
        return report;
    }

    protected void deleteErrorReport(RepositoryConfig config) {
        File reportFile = config.getTargetDir();
        try {
            IoUtils.deleteFile(reportFile);
            ErrorLog.getInstance().logFormatted("Deleted error report '%s'", reportFile);
        } catch (RepoException e) {
            ErrorLog.getInstance().logException(e);
            getRepositoryFormat().onFailure(reportFile);
        }
    }

    // Reads the report, removes its file and hands it to the listener once the file is gone.
    protected void deliverInstallationReport(RepositoryConfig config) {
        File reportFile = config.getTargetDir();
        boolean deleted = false;
        InstallationReport report = null;
        if (reportFile.isFile()) {
            try {
                // A report that fails to load is only logged and stays null; the file is still
                // deleted afterwards.
                report = InstallationReport.load(reportFile);
            } catch (Throwable e) {
                ErrorLog.getInstance().logException(e);
            }
            try {
                IoUtils.deleteFile(reportFile);
            } catch (RepoException e) {
                ErrorLog.getInstance().logException(e);
            }
            // Success is judged by the file's absence after the attempt, not by whether an
            // exception was caught, so the listener can receive a null report when loading failed
            // but deletion worked.
            deleted = !reportFile.isFile();
        }
        if (deleted) {
            getRepositoryFormat().onMessage(report);
        }
    }

    /**
     * Stops a running daemon and reinstalls the repository. It returns true only when the config's
     * target file was missing and an update report was written. Without a run file or a loadable
     * config it just installs and returns false, taking no lock.
     */
    protected boolean shutdownDaemon() throws TranslatorException {
        File configFile = getProjectInfo().getRunDir();
        if (!configFile.isFile()) {
            getContext().installRepository(getCommitMode());
            return false;
        }

        RepositoryConfig currentConfig;
        try {
            currentConfig = getContext().getRepositoryConfig();
        } catch (TranslatorException e) {
            // A config that fails to load is treated like a missing one.
            currentConfig = null;
        }

        if (currentConfig == null) {
            getContext().installRepository(getCommitMode());
            return false;
        }

        boolean restart = false;
        File originalConfigFile = currentConfig.getTargetDir();
        if (!originalConfigFile.isFile()) {
            updateInstallationReport(currentConfig);
            restart = true;
        }

        // The lock is taken only after the early-return checks and is released in the finally
        // block on every later path, failures included.
        FileLock lock = getContext().acquireLock(currentConfig, getLayout(), getSettings());
        if (lock == null) {
            throw ConfigurationException.createFormatted("Failed to obtain exclusive lock on '%s'.", getContext().getRootDirectory());
        }

        try {
            // The daemon is shut down before the snapshot is validated, so a rejected config
            // change throws after the daemon has stopped, and the repository is then not
            // reinstalled.
            new DaemonClient(currentConfig, getProjectInfo(), getEnvironment(),
                    getSettings(), "shutdown command").shutdown(true, 30000L, getLayout());

            ConfigSnapshot configSnapshot = getProjectInfo().getSvnSettings();
            RepositoryConfig snapshotConfig = ConfigLoader.load(configSnapshot);

            // The snapshot config is passed as the old side and the current config as the new side
            // of the comparison.
            validateConfigChange(snapshotConfig, currentConfig, configSnapshot.getConfigFile());

            getContext().installRepository(getCommitMode());
            SectionSettings daemonConfig = currentConfig.getRepository();

            File pidFileLocation = daemonConfig.getExecutable();

            PidFile pidFile = new PidFile(pidFileLocation);

            // A pid file that is still readable after deletion is treated as a failure.
            pidFile.deletePidFile();

            if (pidFile.isPidFileReadable()) {
                throw TranslatorException.createFormatted("Failed to delete pid file '%s'", pidFileLocation);
            }
        } finally {
            lock.release();
        }

        return restart;
    }

    /**
     * Allows adding locations but not removing them or changing their layout. Example: old ids {a,
     * b} and new ids {a, c} pass the size check, then b is found only in the old map and the
     * change is rejected.
     */
    private void validateConfigChange(RepositoryConfig oldConfig, RepositoryConfig newConfig, File updatedFile) throws TranslatorException {
        Set oldLocations = oldConfig.getLocations();
        Set newLocations = newConfig.getLocations();

        // A shrinking location count is rejected before any per-name comparison.
        if (newLocations.size() < oldLocations.size()) {
            throw ConfigurationException.createFormatted("Unable to activate config '%s': locations removal is not permitted",
                    updatedFile);
        }

        Set allLocations = new HashSet();
        Map oldLocationsByName = new HashMap();
        // Both maps are keyed by location id; when two locations share an id, the later one
        // replaces the earlier.
        Map newLocationsByName = new HashMap();

        for (Iterator locations = oldLocations.iterator(); locations.hasNext();) {
            ConfigLocation location = (ConfigLocation) locations.next();
            allLocations.add(location.getLocationId());
            oldLocationsByName.put(location.getLocationId(), location);
        }

        for (Iterator locations = newLocations.iterator(); locations.hasNext();) {
            ConfigLocation location = (ConfigLocation) locations.next();
            allLocations.add(location.getLocationId());
            newLocationsByName.put(location.getLocationId(), location);
        }

        for (Iterator locations = allLocations.iterator(); locations.hasNext();) {
            String locationName = (String) locations.next();
            ConfigLocation oldLocation = (ConfigLocation) oldLocationsByName.get(locationName);
            ConfigLocation newLocation = (ConfigLocation) newLocationsByName.get(locationName);

            if (oldLocation == null) {
                // Names only in the new config are added locations, which are allowed.
                continue;
            }

            if (newLocation == null) {
                throw ConfigurationException.createFormatted("Unable to activate config '%s': location removal is not permitted",
                        updatedFile);
            }

            validateLocation(locationName, oldLocation, newLocation, updatedFile);
        }
    }

    private void validateLocation(String locationName, ConfigLocation oldLocation, ConfigLocation newLocation, File updatedFile) throws TranslatorException {
        // Layouts are compared with equals, so any difference is rejected; locationName is not
        // consulted.
        if (!oldLocation.getLayout().equals(newLocation.getLayout())) {
            throw ConfigurationException.createFormatted("Unable to activate config '%s': trunk/branches/tags/shelves layout update is not permitted",
                    updatedFile);
        }
    }

    /**
     * Chooses what to report from the config's uuid. With no uuid, or one without an entry, it
     * runs the forced registration installer and reports the scanned period with the license
     * request, or reports the problems of a RegistrationKeyException. With a known uuid whose flag
     * is set, it reports the period with a null request; otherwise nothing is reported.
     */
    protected void applyConfig(RepositoryConfig2 transientConfig) throws TranslatorException {
        String uuid = transientConfig.getUuid();

        // The start and end of this range are the dates the listener receives in either branch.
        TimeRange timeRange = getContext().newStateWriter();
        Date start = timeRange.getStart();
        Date end = timeRange.getEnd();

        if (uuid == null || !transientConfig.containsEntry(uuid)) {
            LicenseRequest request = getContext().createLicenseRequest();
            RegistrationInstaller hooks = getContext().newRevisionStore();
            hooks.setInstallMode(ExecutionListener.EMPTY);
            hooks.setRegistrationKey(request);
            hooks.setForced(true);
            try {
                hooks.execute();
                getRepositoryFormat().onPeriodScanned(request, start, end);
            } catch (RegistrationKeyException e) {
                getRepositoryFormat().onError(e.getProblems());
            }
        } else {
            if (transientConfig.getFlag(uuid)) {
                getRepositoryFormat().onPeriodScanned(null, start, end);
            }
        }
    }

    /**
     * Adds this repository's location to the root URL list only when it is absent, so repeated
     * calls add no duplicates. Timestamp and sequence are written together only on the first
     * stamping; an existing timestamp leaves both unchanged.
     */
    protected void stampConfig(long configTimestamp, RepositoryConfig2 transientConfig) throws TranslatorException {
        Author self = getContext().getLocation();
        if (!transientConfig.getRootUrls().contains(self)) {
            transientConfig.addRootUrl(self);
        }

        if (transientConfig.getTimestamp() == null) {
            transientConfig.setTimestamp(new Date());
            transientConfig.setSequence(configTimestamp);
        }
    }

    protected void refreshListeners(RepositoryConfig config) {
        // Each element listed for the config is cast to ChangeListener and refreshed in list
        // order.
        for (Iterator locations = getContext().listLocations(config).iterator(); locations.hasNext();) {
            ChangeListener listener = (ChangeListener) locations.next();
            listener.refresh();
        }
    }

    /**
     * Returns true only when an installed version exists and compares equal to the running
     * product's. With force set, a mismatch or a missing installation yields false. Without it, a
     * mismatch throws naming both versions and a missing installation throws its own message.
     */
    public static boolean verifyDaemonVersion(AbstractRepository context, boolean force) throws TranslatorException {
        ProductInfo installedVersion = context.getFormatVersion();
        ProductInfo currentVersion = ProductInfo.getInstance();

        boolean valid = installedVersion != null && installedVersion.compareWith(currentVersion) == 0;

        if (!valid) {
            if (!force) {
                if (installedVersion != null) {
                    throw TranslatorException.createFormatted("Unable to install hooks: currently installed daemon version %s#%s" +
                            " doesn't match current %s version %s#%s", installedVersion.getVersion(), installedVersion
                            .getBuildNumber(), currentVersion.getName(), currentVersion.getVersion(), currentVersion.getBuildNumber());
                }

                throw TranslatorException.createFormatted("Unable to install hooks: no daemon binaries are installed");
            }
        }

        return valid;
    }
}

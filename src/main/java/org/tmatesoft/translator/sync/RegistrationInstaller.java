/*
 * Installs a registration key into a repository where the product is already set up. execute loads
 * the key, runs install, and then places the key file. install checks the key against the
 * repository configuration and writes values taken from the key into it. When settings provide a
 * master registration, it also copies them into a master configuration and replica, and it refuses
 * invalid keys unless forced. Nothing is saved until every check has passed, and progress is
 * reported through the install mode listener at the end.
 */
package org.tmatesoft.translator.sync;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.translator.command.ExecutionListener;
import org.tmatesoft.translator.command.BaseCommandOptions;
import org.tmatesoft.translator.config.RepositoryConfig2;
import org.tmatesoft.translator.logging.ErrorLog;
import org.tmatesoft.translator.license.LicenseException;
import org.tmatesoft.translator.license.LicenseError;
import org.tmatesoft.translator.license.Registration;
import org.tmatesoft.translator.license.ReplicaResolver;
import org.tmatesoft.translator.license.RegistrationEntry;
import org.tmatesoft.translator.license.RepositoryLicense;
import org.tmatesoft.translator.util.RegistrationKeyException;
import org.tmatesoft.translator.util.CommandException;
import org.tmatesoft.translator.util.ConfigurationException;
import org.tmatesoft.translator.util.ProductInfo;
import org.tmatesoft.translator.util.Snapshot;
import org.tmatesoft.translator.util.TranslatorException;
import app.soldevel.IoUtils;
import app.errors.RepoException;

public class RegistrationInstaller extends BaseCommandOptions {

    /**
     * Defaults to the no-op listener; loadRegistrationKey restores it if it was set to null, since
     * install calls it unconditionally.
     */
    private ExecutionListener installMode = ExecutionListener.EMPTY;

    /**
     * When true, license failures are recorded in the snapshot instead of stopping the install.
     */
    private boolean forced = false;

    public RegistrationInstaller(AbstractRepository context) {
        super(context);
    }

    @Override
    protected RegistrationInstaller self() {
        return this;
    }

    public ExecutionListener getInstallMode() {
        return installMode;
    }

    public RegistrationInstaller setInstallMode(ExecutionListener installMode) {
        this.installMode = installMode;
        return this;
    }

    public boolean isForced() {
        return forced;
    }

    public void setForced(boolean forced) {
        this.forced = forced;
    }

    @Override
    protected RegistrationInstaller loadRegistrationKey() throws TranslatorException {
        if (getInstallMode() == null) {
            setInstallMode(ExecutionListener.EMPTY);
        }
        return (RegistrationInstaller) super.loadRegistrationKey();
    }

    /**
     * Order matters: install() needs the key loaded first, and the key file is only copied into
     * place after install() returned without throwing.
     */
    public void execute() throws TranslatorException {
        loadRegistrationKey();
        install();
        replaceRepositoryFile();
    }

    public void install() throws TranslatorException {
        if (getRegistrationKey() == null) {
            throw ConfigurationException.createFormatted("No registration key provided.");
        }

        // A repository without the journal file is treated as not installed.
        if (!getContext().hasJournalFile()) {
            throw CommandException.createFormatted("%s is not yet installed at '%s'.", ProductInfo.getInstance().getName(), getRepositoryRoot());
        }

        // The key's getLid value serves as the replica UUID and keys every per-replica setting
        // below.
        String replicaUuid = getRegistrationKey().getLid();
        if (replicaUuid == null) {
            throw ConfigurationException.createFormatted("Invalid registration key.");
        }

        RepositoryConfig2 config = getContext().loadProperties();
        // Equal UUIDs mean this key is already in the configuration, so installing it twice is
        // refused.
        if (replicaUuid.equals(config.getUuid())) {
            throw ConfigurationException.createFormatted("The registration key is already installed into this repository.");
        }

        Author rootUrl = config.getRootUrl();
        // A config without a root URL takes the repository location, which is also used to look up
        // master configurations.
        if (rootUrl == null) {
            rootUrl = getContext().getLocation();
            config.setRootUrl(rootUrl);
        }

        config.register(getRegistrationKey());
        config.setLastSync(replicaUuid, new Date());

        try {
            // A LicenseException from the key getters is wrapped as a TranslatorException.
            config.setStartRevision(replicaUuid, getRegistrationKey().getCommitters());
            config.setEndRevision(replicaUuid, getRegistrationKey().getCommittersPerRepository());
            config.setChangeCount(replicaUuid, getRegistrationKey().getRepositories());
        } catch (LicenseException e) {
            throw TranslatorException.createFromCause(e);
        }

        Registration masterRegistration = null;
        RepositoryConfig2 masterConfig = null;
        RepositoryLicense masterReplica = null;
        // A non-trial key uses the system registration only if its replica is valid and its
        // repository config has changes; a trial key takes the user registration without those
        // checks.
        if (!getRegistrationKey().isTrial()) {
            Registration activeRegistration = getSettings().getSystemNodeInfo();
            if (activeRegistration != null) {
                ReplicaResolver replicaResolver = getSettings().loadConfiguration(activeRegistration);
                RepositoryLicense replicaState = replicaResolver.loadRegistration(replicaUuid);
                RepositoryConfig2 repositoryConfig = replicaResolver.loadRepository(rootUrl);
                // the active registration is used only when both its replica and its config are usable
                if (replicaState.isValid() && repositoryConfig.hasChanges()) {
                    masterRegistration = activeRegistration;
                }
            }
        } else {
            masterRegistration = getSettings().getUserNodeInfo();
        }
        if (masterRegistration != null) {
            ReplicaResolver replicaResolver = getSettings().loadConfiguration(masterRegistration);
            masterConfig = replicaResolver.loadRepository(rootUrl);
            masterReplica = replicaResolver.loadRegistration(replicaUuid);

            try {
                masterConfig.load();

                masterReplica.load();
            } catch (TranslatorException e) {
                ErrorLog.getInstance().logException(e);
                Throwable cause = e.getCause();
                if (cause != null && cause instanceof IOException) {
                    throw permissionError();
                } else {
                    throw e;
                }
            }

            // Values flow from the local config into the master ones, and the master registration
            // is then recorded in the local config.
            masterConfig.copyFrom(config);

            masterReplica.applyProperties(getRegistrationKey());
            masterReplica.applyRepository(config);

            config.addRegistration(masterRegistration);
        }

        TimeRange writer = getContext().newStateWriter();
        writer.setInstalled(true);
        writer.setConfig(config);
        writer.setReplica(masterReplica);
        // Five error kinds are registered with the writer, and its failures are read back right
        // after.
        writer.addFailure(LicenseError.SUPPORTED_VERSIONS_MISMATCH);
        writer.addFailure(LicenseError.REPOSITORIES_LIMIT_EXCEEDED);
        writer.addFailure(LicenseError.LICENSE_EXPIRED);
        writer.addFailure(LicenseError.EAP_BUILD_EXPIRED);
        writer.addFailure(LicenseError.SUPPORTED_REPOSITORY_ID_MISMATCH);

        List<RegistrationEntry> failures = writer.getFailures();
        boolean failed = !failures.isEmpty();
        // A forced install goes on with a non-empty failure list, which is later written to the
        // snapshot.
        if (!isForced() && failed) {
            throw newInvalidKeyException(failures);
        }

        // These master checks still apply when forced, and an invalid replica is tested before the
        // config.
        if (masterReplica != null && !masterReplica.isValid()) {
            throw permissionError();
        } else if (masterConfig != null && !masterConfig.hasChanges()){
            throw permissionError();
        }

        // Writes happen only here, after all checks, in the order local config, master config,
        // master replica.
        config.save();
        if (masterConfig != null) {
            masterConfig.save();
        }
        if (masterReplica != null) {
            masterReplica.commit();
        }

        Snapshot snapshot = getContext().getSnapshot();
        snapshot.update(failures);
        snapshot.close();

        // The replica is reloaded through the user registration to count its active repositories
        // for the progress report.
        RepositoryLicense replicaState = getSettings().loadConfiguration(getSettings().getUserNodeInfo()).loadRegistration(replicaUuid);
        replicaState.load();

        int pathCount = replicaState.getActiveRepositories().size();
        getInstallMode().onProgress(getRegistrationKey(), config.getEndRevision(replicaUuid), config.getChangeCount(replicaUuid), pathCount);
    }

    /**
     * Copies the key file over the link file; with no key file nothing changes. A failed copy puts
     * the backup back and the error is not rethrown, so execute still returns normally.
     */
    private void replaceRepositoryFile() {
        File keyFile = getKeyFile();
        if (keyFile == null) {
            return;
        }

        File targetFile = getPaths().getLinkFile();
        File backupFile = backupExistingFile();
        try {
            IoUtils.copyTo(keyFile, targetFile);
        } catch (RepoException ex) {
            restoreFromBackup(backupFile);
        }
        if (backupFile != null) {
            try {
                IoUtils.deleteFile(backupFile);
            } catch (RepoException ex) {
                ErrorLog.getInstance().logException(ex);
            }
        }
    }

    /**
     * Moves an existing link file aside under a unique name with a .backup suffix. Returns null
     * when there is nothing to move or when naming or renaming failed, which leaves no backup to
     * restore.
     */
    private File backupExistingFile() {
        File targetFile = getPaths().getLinkFile();
        if (!targetFile.exists()) {
            return null;
        }

        File backupFile;
        try {
            backupFile = SVNFileUtil.createUniqueFile(
                    targetFile.getParentFile(),
                    targetFile.getName(),
                    ".backup", false);
        } catch (SVNException ex) {
            ErrorLog.getInstance().logException(ex);
            return null;
        }
        try {
            SVNFileUtil.rename(targetFile, backupFile);
        } catch (SVNException ex) {
            ErrorLog.getInstance().logException(ex);
            return null;
        }
        return backupFile;
    }

    /**
     * Deletes whatever the failed copy left and renames the backup back; each failure is only
     * logged.
     */
    private void restoreFromBackup(File backupFile) {
        if (backupFile == null) {
            return;
        }

        File targetFile = getPaths().getLinkFile();
        try {
            IoUtils.deleteFile(targetFile);
        } catch (RepoException ex) {
            ErrorLog.getInstance().logException(ex);
        }
        try {
            SVNFileUtil.rename(backupFile, targetFile);
        } catch (SVNException ex) {
            ErrorLog.getInstance().logException(ex);
        }
    }

    private TranslatorException newInvalidKeyException(List<RegistrationEntry> statuses) {
        // Carries the failure entries along with the message.
        return new RegistrationKeyException("Invalid registration key provided:", statuses);
    }
}

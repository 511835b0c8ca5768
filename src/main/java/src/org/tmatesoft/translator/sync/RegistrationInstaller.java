package org.tmatesoft.translator.sync;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.translator.command.ExecutionListener;
import org.tmatesoft.translator.command.RegistrationCommand;
import org.tmatesoft.translator.config.RepositoryConfig;
import org.tmatesoft.translator.logging.ErrorLog;
import org.tmatesoft.translator.license.LicenseException;
import org.tmatesoft.translator.license.LicenseStatus;
import org.tmatesoft.translator.license.Registration;
import org.tmatesoft.translator.license.ReplicaResolver;
import org.tmatesoft.translator.license.ReplicaState;
import org.tmatesoft.translator.util.ActivationException;
import org.tmatesoft.translator.util.CommandException;
import org.tmatesoft.translator.util.ConfigurationException;
import org.tmatesoft.translator.util.ProductInfo;
import org.tmatesoft.translator.util.Snapshot;
import org.tmatesoft.translator.util.TranslatorException;
import app.soldevel.IoUtils;
import app.errors.RepoException;

/**
 * Installs a registration key into an already set-up repository, optionally linking it to a master
 * registration, and then replaces the stored key file with the loaded one.
 */
public class RegistrationInstaller extends RegistrationCommand {

    private ExecutionListener installMode = ExecutionListener.EMPTY;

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
        // The listener can be set to null through the setter, so it is reset to the no-op listener
        // before any callback can reach it.
        if (getInstallMode() == null) {
            setInstallMode(ExecutionListener.EMPTY);
        }
        return (RegistrationInstaller) super.loadRegistrationKey();
    }

    /**
     * Order matters: install() needs the key loaded first, and the key file is only moved into
     * place after install() returned without throwing.
     */
    public void execute() throws TranslatorException {
        loadRegistrationKey();
        install();
        replaceRepositoryFile();
    }

    /**
     * Every check that can reject the key runs before config.save(), so a rejected key leaves the
     * stored configuration untouched.
     */
    public void install() throws TranslatorException {
        if (getRegistrationKey() == null) {
            throw ConfigurationException.create("No registration key provided.");
        }

        if (!getContext().hasJournalFile()) {
            throw CommandException.format("%s is not yet installed at '%s'.", ProductInfo.current().getName(), getRepositoryRoot());
        }

        String replicaUuid = getRegistrationKey().getKeyValue();
        if (replicaUuid == null) {
            throw ConfigurationException.create("Invalid registration key.");
        }

        RepositoryConfig config = getContext().loadProperties();
        // Installing the same key twice is refused rather than silently repeated.
        if (replicaUuid.equals(config.getUuid())) {
            throw ConfigurationException.create("The registration key is already installed into this repository.");
        }

        // A missing root URL falls back to the repository location and is stored, because the
        // master config below is looked up by this URL.
        Author rootUrl = config.getRootUrl();
        if (rootUrl == null) {
            rootUrl = getContext().getLocation();
            config.setRootUrl(rootUrl);
        }

        config.addRegistration(getRegistrationKey());
        config.setLastSync(replicaUuid, new Date());

        try {
            config.setStartRevision(replicaUuid, getRegistrationKey().getStartRevision());
            config.setEndRevision(replicaUuid, getRegistrationKey().getEndRevision());
            config.setChangeCount(replicaUuid, getRegistrationKey().getChangeCount());
        } catch (LicenseException e) {
            throw TranslatorException.wrap(e);
        }

        Registration masterRegistration = null;
        RepositoryConfig masterConfig = null;
        ReplicaState masterReplica = null;
        // A permanent key attaches to the active registration only when that registration's
        // replica and config are both usable; any other key always uses the current registration.
        if (getRegistrationKey().isPermanent()) {
            Registration activeRegistration = getSettings().getActiveRegistration();
            if (activeRegistration != null) {
                ReplicaResolver replicaResolver = getSettings().resolverFor(activeRegistration);
                ReplicaState replicaState = replicaResolver.findReplica(replicaUuid);
                RepositoryConfig repositoryConfig = replicaResolver.findConfig(rootUrl);
                // the active registration is used only when both its replica and its config are usable
                if (replicaState.isValid() && repositoryConfig.hasChanges()) {
                    masterRegistration = activeRegistration;
                }
            }
        } else {
            masterRegistration = getSettings().getRegistration();
        }
        if (masterRegistration != null) {
            ReplicaResolver replicaResolver = getSettings().resolverFor(masterRegistration);
            masterConfig = replicaResolver.findConfig(rootUrl);
            masterReplica = replicaResolver.findReplica(replicaUuid);

            try {
                masterConfig.load();

                masterReplica.open();
            } catch (TranslatorException e) {
                ErrorLog.getInstance().log(e);
                Throwable cause = e.getCause();
                if (cause != null && cause instanceof IOException) {
                    throw permissionError();
                } else {
                    throw e;
                }
            }

            // The master copy takes the new local config before the replica is pointed at it, so
            // both describe the same state.
            masterConfig.copyFrom(config);

            masterReplica.setRegistration(getRegistrationKey());
            masterReplica.setConfig(config);

            config.addRegistration(masterRegistration);
        }

        TimeRange writer = getContext().newStateWriter();
        writer.setInstalled(true);
        writer.setConfig(config);
        writer.setReplica(masterReplica);
        // These statuses are the ones collected as failures; any one of them rejects the key
        // unless the install is forced.
        writer.addFailure(LicenseStatus.SUPPORTED_VERSIONS_MISMATCH);
        writer.addFailure(LicenseStatus.REPOSITORIES_LIMIT_EXCEEDED);
        writer.addFailure(LicenseStatus.LICENSE_EXPIRED);
        writer.addFailure(LicenseStatus.EAP_BUILD_EXPIRED);
        writer.addFailure(LicenseStatus.SUPPORTED_REPOSITORY_ID_MISMATCH);

        List<LicenseStatus> failures = writer.getFailures();
        boolean failed = !failures.isEmpty();
        if (!isForced() && failed) {
            throw newInvalidKeyException(failures);
        }

        // Forcing skips only the license failures; an unusable master replica or config still
        // aborts.
        if (masterReplica != null && !masterReplica.isValid()) {
            throw permissionError();
        } else if (masterConfig != null && !masterConfig.hasChanges()){
            throw permissionError();
        }

        config.save();
        if (masterConfig != null) {
            masterConfig.save();
        }
        if (masterReplica != null) {
            masterReplica.close();
        }

        // The failure list is recorded even when it is non-empty, which only happens on a forced
        // install.
        Snapshot snapshot = new Snapshot(getPaths().getSnapshotFile());
        snapshot.record(failures);
        snapshot.write();

        // The replica is looked up through the current registration again, so the path count
        // reflects what was just saved.
        ReplicaState replicaState = getSettings().resolverFor(getSettings().getRegistration()).findReplica(replicaUuid);
        replicaState.open();

        int pathCount = replicaState.getPaths().size();
        getInstallMode().onInstalled(getRegistrationKey(), config.getEndRevision(replicaUuid), config.getChangeCount(replicaUuid), pathCount);
    }

    /**
     * Does nothing without a key file. If the move fails the previous target is restored from the
     * backup; the backup is always removed afterwards, and a failed delete is only logged.
     */
    private void replaceRepositoryFile() {
        File keyFile = getKeyFile();
        if (keyFile == null) {
            return;
        }

        File targetFile = getPaths().getTargetFile();
        File backupFile = backupExistingFile();
        try {
            IoUtils.move(keyFile, targetFile);
        } catch (RepoException ex) {
            restoreFromBackup(backupFile);
        }
        if (backupFile != null) {
            try {
                IoUtils.deleteFile(backupFile);
            } catch (RepoException ex) {
                ErrorLog.getInstance().log(ex);
            }
        }
    }

    /**
     * Returns null when there is no target or the backup could not be made; callers then proceed
     * without a way to restore.
     */
    private File backupExistingFile() {
        File targetFile = getPaths().getTargetFile();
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
            ErrorLog.getInstance().log(ex);
            return null;
        }
        try {
            SVNFileUtil.rename(targetFile, backupFile);
        } catch (SVNException ex) {
            ErrorLog.getInstance().log(ex);
            return null;
        }
        return backupFile;
    }

    /**
     * Errors are logged, not thrown, so a failed restore never hides the original move failure.
     */
    private void restoreFromBackup(File backupFile) {
        if (backupFile == null) {
            return;
        }

        File targetFile = getPaths().getTargetFile();
        try {
            IoUtils.deleteFile(targetFile);
        } catch (RepoException ex) {
            ErrorLog.getInstance().log(ex);
        }
        try {
            SVNFileUtil.rename(backupFile, targetFile);
        } catch (SVNException ex) {
            ErrorLog.getInstance().log(ex);
        }
    }

    private TranslatorException newInvalidKeyException(List<LicenseStatus> statuses) {
        return new ActivationException("Invalid registration key provided:", statuses);
    }
}

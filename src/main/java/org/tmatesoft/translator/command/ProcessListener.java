package org.tmatesoft.translator.command;

import java.io.File;
import java.util.Date;
import java.util.List;

import org.tmatesoft.translator.config.ConfigLocation;
import org.tmatesoft.translator.config.RepositoryConfig;
import org.tmatesoft.translator.license.LicenseRequest;
import org.tmatesoft.translator.sync.Committer;
import org.tmatesoft.translator.sync.ConversionDirection;
import org.tmatesoft.translator.sync.MetadataEvent;
import org.tmatesoft.translator.sync.RevisionListener;
import org.tmatesoft.translator.util.InstallationReport;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * Receives progress events from setup and sync runs; NO_OP serves callers that need no reporting.
 */
public interface ProcessListener extends RevisionListener, ConfigurationListener {

    /**
     * Shared do-nothing listener, usable wherever a listener is required but no output is wanted.
     */
    ProcessListener NO_OP = new NullSetupObserver();

    void begin();
    void setQuiet(boolean quiet);
    void finish();
    void onInterrupt();

    void onRepository(File file);
    void onRepositoryDone(File file);
    void onPaths(List paths);
    void onWarnings(List warnings);
    void onCommitter(RepositoryConfig repositoryConfig);
    /**
     * revisionID is the revision being converted, in the given direction.
     */
    void onCommit(RepositoryConfig repositoryConfig, ConversionDirection conversionDirection, long revisionID);
    void onProgress(InstallationReport progress);
    void onRevision(long revisionID);
    /**
     * The only callback that may throw, so a failure while writing the dump can abort the run.
     */
    void onDump(RepositoryConfig repositoryConfig, ConfigLocation configLocation, File location) throws TranslatorException;
    void onSource(MetadataEvent file);

    /**
     * Clears per-run state so one listener can be reused across runs.
     */
    void reset();

    void onCommitterAdded(Committer committer);
    void onCommitterRemoved(Committer committer);
    void onRepositoryRevision(long revisionID, RepositoryConfig repositoryConfig);

    void onSkipped(File location);
    void onRemoved(File location);
    void onRegistration(LicenseRequest form, Date licenseDate, Date upgradeDate);

    void onSkip();
    void onAbort();
    void onSync();
    void onSummary();

}

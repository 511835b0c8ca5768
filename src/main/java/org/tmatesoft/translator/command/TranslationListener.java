/*
 * A callback interface for the setup and translation flow. It combines RevisionListener and
 * ConfigurationListener with events for setup steps, mapping detection, per-file results, settings
 * changes, copied and committed revisions, backups, dumped and removed files, scanned periods,
 * errors, and pause, resume and abort. EMPTY is a shared NullSetupListener for callers that need
 * no reporting.
 */
package org.tmatesoft.translator.command;

import java.io.File;
import java.util.Date;
import java.util.List;

import org.tmatesoft.translator.config.ConfigLocation;
import org.tmatesoft.translator.config.RepositoryConfig;
import org.tmatesoft.translator.license.LicenseRequest;
import org.tmatesoft.translator.sync.ConversionDirection;
import org.tmatesoft.translator.sync.FileMapping;
import org.tmatesoft.translator.sync.MetadataEvent;
import org.tmatesoft.translator.sync.RevisionListener;
import org.tmatesoft.translator.util.InstallationReport;
import org.tmatesoft.translator.util.ProductInfo;
import org.tmatesoft.translator.util.TranslatorException;

public interface TranslationListener extends RevisionListener, ConfigurationListener {

    /**
     * Constant shared by every caller that uses it, so an implementation placed here must not hold
     * per-run state.
     */
    public TranslationListener EMPTY = new NullSetupListener();

    public void startStep();

    public void setRepositoryExists(boolean exists);

    public void onSetupEnd();

    public void onDetectionStart();

    public void onMappingsLoaded(List mappings);

    public void onSuccess(File file);

    public void onFailure(File file);

    public void setConfig(RepositoryConfig config);

    public void onSettingsLoaded(ProductInfo product);

    public void onSettingsChanged(ProductInfo oldProduct, ProductInfo product);

    public void onRevisionCopied(RepositoryConfig repository, ConversionDirection direction, long revision);

    public void onMessage(InstallationReport report);

    /**
     * The only method here that declares TranslatorException, so implementations may fail while
     * preparing a target.
     */
    public void prepare(RepositoryConfig repository, ConfigLocation location, File target) throws TranslatorException;

    public void onRevision(long revision);

    public void onSource(MetadataEvent event);

    public void flush();

    public void backup(FileMapping backup);

    public void onCommitted(long revision, RepositoryConfig repository);

    public void restore(FileMapping backup);

    public void onFileDumped(File file);

    public void onFileRemoved(File file);

    public void onPeriodScanned(LicenseRequest registration, Date from, Date to);

    /**
     * All problems of one report arrive together as a single raw List.
     */
    public void onError(List problems);

    public void onCleanup();

    public void onPause();

    public void onResume();

    public void onAbort();
}

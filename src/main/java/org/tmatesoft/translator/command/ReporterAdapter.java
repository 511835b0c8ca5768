/*
 * Lets translation code that takes a TranslationListener report into a ProcessListener such as
 * CommandReporter. Most callbacks pass straight through with the same arguments. The rest are
 * empty, so the delegate never hears those events from the translation. The adapter holds only the
 * delegate and adds no ordering or buffering of its own.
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
import org.tmatesoft.translator.util.InstallationReport;
import org.tmatesoft.translator.util.ProductInfo;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * Forwards TranslationListener calls to a ProcessListener. startStep, onResume, onPause, onCleanup
 * and the version status events are not forwarded.
 */
public class ReporterAdapter implements TranslationListener {

    /**
     * Receives every forwarded call; it is set once in the constructor.
     */
    private final ProcessListener delegate;

    public ReporterAdapter(ProcessListener delegate) {
        this.delegate = delegate;
    }

    /**
     * Not forwarded, so startStep on the delegate is left to the owning command.
     */
    public void startStep() {
    }

    public void setRepositoryExists(boolean exists) {
        delegate.setRepositoryExists(exists);
    }

    public void onSetupStart() {
        delegate.onSetupStart();
    }

    public void onSetupEnd() {
        delegate.onSetupEnd();
    }

    public void onOwnerMismatch(boolean promptUser, String username, String svnUrl, String ownerUsername, String userPath) {
        delegate.onOwnerMismatch(promptUser, username, svnUrl, ownerUsername, userPath);
    }

    public void onDetectionStart() {
        delegate.onDetectionStart();
    }

    public void onMappingsLoaded(List paths) {
        delegate.onMappingsLoaded(paths);
    }

    public void onSuccess(File successFile) {
        delegate.onSuccess(successFile);
    }

    public void onFailure(File graveFile) {
        delegate.onFailure(graveFile);
    }

    public void setConfig(RepositoryConfig config) {
        delegate.setConfig(config);
    }

    public void onRevisionCopied(RepositoryConfig change, ConversionDirection direction, long target) {
        delegate.onRevisionCopied(change, direction, target);
    }

    public void onMessage(InstallationReport report) {
        // Passed on unchanged; with CommandReporter as the delegate it becomes the import
        // continuation report.
        delegate.onMessage(report);
    }

    public void onRevision(long oldestInScan) {
        delegate.onRevision(oldestInScan);
    }

    public void prepare(RepositoryConfig change, ConfigLocation location, File copy) throws TranslatorException {
        delegate.prepare(change, location, copy);
    }

    public void onSource(MetadataEvent event) {
        delegate.onSource(event);
    }

    public void flush() {
        delegate.flush();
    }

    public void backup(FileMapping mapping) {
        delegate.backup(mapping);
    }

    public void onResume() {

    }

    public void onCommitted(long target, RepositoryConfig config) {
        // With CommandReporter as the delegate this becomes the import success report for target,
        // and config is dropped there.
        delegate.onCommitted(target, config);
    }

    public void restore(FileMapping mapping) {
        delegate.restore(mapping);
    }

    public void onPause() {

    }

    public void onFileDumped(File graveFile) {
        delegate.onFileDumped(graveFile);
    }

    public void onFileRemoved(File graveFile) {
        delegate.onFileRemoved(graveFile);
    }

    public void onPeriodScanned(LicenseRequest request, Date issued, Date expires) {
        // Forwarded, although CommandReporter ignores it.
        delegate.onPeriodScanned(request, issued, expires);
    }

    public void onError(List warnings) {
        delegate.onError(warnings);
    }


    public void onCleanup() {

    }

    /**
     * Forwarded, unlike onResume and onPause, so a rollback report can also arrive through this
     * adapter.
     */
    public void onAbort() {
        delegate.onAbort();
    }

    /**
     * Version change events stop here, so the delegate's onSettingsChanged and onSettingsLoaded
     * are never reached through this adapter.
     */
    public void onSettingsChanged(ProductInfo newVersion, ProductInfo currentVersion) {

    }

    public void onSettingsLoaded(ProductInfo newVersion) {

    }
}

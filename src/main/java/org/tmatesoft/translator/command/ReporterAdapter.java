package org.tmatesoft.translator.command;

import java.io.File;
import java.util.Date;
import java.util.List;

import org.tmatesoft.translator.config.RepositoryConfig;
import org.tmatesoft.translator.config.TranslationInfo;
import org.tmatesoft.translator.license.LicenseRequest;
import org.tmatesoft.translator.sync.ConversionDirection;
import org.tmatesoft.translator.sync.FileMapping;
import org.tmatesoft.translator.sync.MetadataEvent;
import org.tmatesoft.translator.util.InstallationReport;
import org.tmatesoft.translator.util.ProductInfo;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * Forwards TranslationListener calls to a ProcessListener. begin, onSync, onAbort, onSkip and the
 * version status events are not forwarded.
 */
public class ReporterAdapter implements TranslationListener {

    private final ProcessListener delegate;

    public ReporterAdapter(ProcessListener delegate) {
        this.delegate = delegate;
    }

    /**
     * Not forwarded, so begin on the delegate is left to the owning command.
     */
    public void begin() {
    }

    public void setQuiet(boolean quiet) {
        delegate.setQuiet(quiet);
    }

    public void finish() {
        delegate.finish();
    }

    public void reportSummary(boolean hasWarnings, String shortLines, String smallDetails, String largeDetails, String details) {
        delegate.reportSummary(hasWarnings, shortLines, smallDetails, largeDetails, details);
    }

    public void fail() {
        delegate.fail();
    }

    public void onPaths(List paths) {
        delegate.onPaths(paths);
    }

    public void onFile(File successFile) {
        delegate.onFile(successFile);
    }

    public void onRepository(File graveFile) {
        delegate.onRepository(graveFile);
    }

    public void onCommitter(RepositoryConfig change) {
        delegate.onCommitter(change);
    }

    public void onCommit(RepositoryConfig change, ConversionDirection direction, long target) {
        delegate.onCommit(change, direction, target);
    }

    public void onProgress(InstallationReport report) {
        delegate.onProgress(report);
    }

    public void onRevision(long oldestInScan) {
        delegate.onRevision(oldestInScan);
    }

    public void onDump(RepositoryConfig change, TranslationInfo info, File copy) throws TranslatorException {
        delegate.onDump(change, info, copy);
    }

    public void onSource(MetadataEvent event) {
        delegate.onSource(event);
    }

    public void reset() {
        delegate.reset();
    }

    public void onCommitter(FileMapping mapping) {
        delegate.onCommitter(mapping);
    }

    /**
     * Not forwarded, so a "failed" report comes only from direct calls on the delegate.
     */
    public void onSync() {

    }

    public void onRevision(long target, RepositoryConfig gitCommit) {
        delegate.onRevision(target, gitCommit);
    }

    public void onCommitterRemoved(FileMapping mapping) {
        delegate.onCommitterRemoved(mapping);
    }

    /**
     * Not forwarded, so an "interrupted" report comes only from direct calls on the delegate.
     */
    public void onAbort() {

    }

    public void onSkipped(File graveFile) {
        delegate.onSkipped(graveFile);
    }

    public void onRemoved(File graveFile) {
        delegate.onRemoved(graveFile);
    }

    public void onRegistration(LicenseRequest request, Date issued, Date expires) {
        delegate.onRegistration(request, issued, expires);
    }

    public void onWarnings(List warnings) {
        delegate.onWarnings(warnings);
    }


    public void onSkip() {

    }

    /**
     * Forwarded, unlike onSync and onAbort, so a rollback report can also arrive through this
     * adapter.
     */
    public void onSummary() {
        delegate.onSummary();
    }

    /**
     * Version status events produce no output.
     */
    public void onStatus(ProductInfo newVersion, ProductInfo currentVersion) {

    }

    public void onStatusChange(ProductInfo newVersion) {

    }
}

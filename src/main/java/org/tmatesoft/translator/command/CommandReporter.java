package org.tmatesoft.translator.command;

import java.io.File;
import java.util.Date;
import java.util.List;

import org.tmatesoft.translator.config.RepositoryConfig;
import org.tmatesoft.translator.config.TranslationInfo;
import org.tmatesoft.translator.license.LicenseRequest;
import org.tmatesoft.translator.process.ConsoleReporter;
import org.tmatesoft.translator.sync.ConversionDirection;
import org.tmatesoft.translator.sync.FileMapping;
import org.tmatesoft.translator.sync.MetadataEvent;
import org.tmatesoft.translator.util.InstallationReport;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * Maps ProcessListener callbacks onto InstallProgressReporter, and always labels the operation
 * "import".
 */
public class CommandReporter implements ProcessListener {

    private final InstallProgressReporter delegate;

    public CommandReporter(ConsoleReporter console, AbstractCommandOptions options) {
        delegate = new InstallProgressReporter(console, options);
    }

    public void setQuiet(boolean quiet) {
        // The quiet flag is passed to the delegate as its rollback-pending state.
        delegate.setRollbackPending(quiet);
    }

    public void begin() {
        delegate.start();
    }

    public void finish() {
        delegate.complete();
    }

    public void reportSummary(boolean hasWarnings, String shortLines, String smallDetails, String largeDetails, String details) {
        delegate.configure(hasWarnings, shortLines, smallDetails, largeDetails, details);
    }

    public void fail() {
        delegate.flush();
    }

    public void onPaths(List paths) {
        delegate.setMappings(paths);
    }

    public void onFile(File successFile) {
        delegate.onFileAdded(successFile);
    }

    public void onRepository(File graveFile) {
        delegate.onFileRemoved(graveFile);
    }

    public void onCommitter(RepositoryConfig change) {
        delegate.addBackup(change);
    }

    public void onProgress(InstallationReport report) {
        delegate.onResume(report, "import");
    }

    public void onCommit(RepositoryConfig change, ConversionDirection direction, long target) {
        delegate.onTranslationStart(change, direction, target);
    }

    public void onDump(RepositoryConfig change, TranslationInfo info, File copy) throws TranslatorException {
        delegate.onTranslate(change, info, copy);
    }

    public void onRevision(long oldestInScan) {
        delegate.onRevisionStart(oldestInScan);
    }

    public void onSource(MetadataEvent event) {
        delegate.onCommitTranslated(event);
    }

    public void reset() {
        delegate.newLine();
    }

    public void onCommitter(FileMapping mapping) {
        delegate.addBackup(mapping);
    }

    /**
     * gitCommit is ignored; only the revision is reported.
     */
    public void onRevision(long target, RepositoryConfig gitCommit) {
        delegate.reportSuccess("import", target);
    }

    public void onCommitterRemoved(FileMapping mapping) {
        delegate.onRestore(mapping);
    }

    public void onSkipped(File graveFile) {
        delegate.warnNotEmpty(graveFile);
    }

    public void onRemoved(File graveFile) {
        delegate.warnDeleteFailed(graveFile);
    }

    /**
     * Registration events produce no output here.
     */
    public void onRegistration(LicenseRequest request, Date issued, Date expires) {
    }

    public void onWarnings(List warnings) {
        delegate.addRegistrations(warnings);
    }

    /**
     * onSkip produces no output, so the success path in SubversionOptions adds nothing after the
     * import.
     */
    public void onSkip() {

    }

    /**
     * SubversionOptions.handleFailure calls this for an InternalException, which reports the
     * import as interrupted.
     */
    public void onAbort() {
        delegate.reportInterrupted("import");
    }

    /**
     * handleFailure calls this for any other failure, which reports the import as failed.
     */
    public void onSync() {
        delegate.reportFailed("import");
    }

    /**
     * handleFailure calls this only after a rollback has succeeded.
     */
    public void onSummary() {
        delegate.reportRollback();
    }
}

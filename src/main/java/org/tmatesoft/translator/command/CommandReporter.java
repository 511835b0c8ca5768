/*
 * Implements ProcessListener for the import command by forwarding most callbacks to an
 * InstallProgressReporter built from the console and options. A few callbacks are remapped
 * instead. onMessage reports a continuation, and onCommitted reports success with the revision.
 * onPause reports an interruption and onResume a failure, each labelled "import". onPeriodScanned
 * and onCleanup do nothing. All state lives in the delegate.
 */
package org.tmatesoft.translator.command;

import java.io.File;
import java.util.Date;
import java.util.List;

import org.tmatesoft.translator.config.ConfigLocation;
import org.tmatesoft.translator.config.RepositoryConfig;
import org.tmatesoft.translator.license.LicenseRequest;
import org.tmatesoft.translator.process.ConsoleReporter;
import org.tmatesoft.translator.sync.ConversionDirection;
import org.tmatesoft.translator.sync.FileMapping;
import org.tmatesoft.translator.sync.MetadataEvent;
import org.tmatesoft.translator.util.InstallationReport;
import org.tmatesoft.translator.util.ProductInfo;
import org.tmatesoft.translator.util.TranslatorException;

public class CommandReporter implements ProcessListener {

    /**
     * Created once in the constructor and shared by every forwarding method, so its state spans
     * the whole run.
     */
    private final InstallProgressReporter delegate;

    public CommandReporter(ConsoleReporter console, AbstractCommandOptions options) {
        delegate = new InstallProgressReporter(console, options);
    }

    public void setRepositoryExists(boolean exists) {
        delegate.setRepositoryExists(exists);
    }

    public void startStep() {
        delegate.startStep();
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

    public void onSettingsLoaded(ProductInfo product) {
        delegate.onSettingsLoaded(product);
    }

    public void onSettingsChanged(ProductInfo oldProduct, ProductInfo product) {
        delegate.onSettingsChanged(oldProduct, product);
    }

    public void onMessage(InstallationReport report) {
        // Sent as a continuation report under the import label, not as a plain message.
        delegate.reportContinue(report, "import");
    }

    public void onRevisionCopied(RepositoryConfig change, ConversionDirection direction, long target) {
        delegate.onRevisionCopied(change, direction, target);
    }

    public void prepare(RepositoryConfig change, ConfigLocation location, File copy) throws TranslatorException {
        delegate.prepare(change, location, copy);
    }

    public void onRevision(long oldestInScan) {
        delegate.onRevision(oldestInScan);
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

    /**
     * config is ignored; only the revision is reported.
     */
    public void onCommitted(long target, RepositoryConfig config) {
        delegate.reportSuccess("import", target);
    }

    public void restore(FileMapping mapping) {
        delegate.restore(mapping);
    }

    public void onFileDumped(File graveFile) {
        delegate.onFileDumped(graveFile);
    }

    public void onFileRemoved(File graveFile) {
        delegate.onFileRemoved(graveFile);
    }

    /**
     * License period events are dropped, so nothing is printed for them.
     */
    public void onPeriodScanned(LicenseRequest request, Date issued, Date expires) {
    }

    public void onError(List warnings) {
        delegate.onError(warnings);
    }

    /**
     * onCleanup produces no output, so the success path in SubversionOptions adds nothing after
     * the import.
     */
    public void onCleanup() {

    }

    public void onPause() {
        // Mapped to the interrupted report; SubversionOptions.handleFailure calls this for an
        // InternalException.
        delegate.reportInterrupted("import");
    }

    public void onResume() {
        // Mapped to the failed report; SubversionOptions.handleFailure calls this for any other
        // error, before the undo tasks run.
        delegate.reportFailed("import");
    }

    public void onAbort() {
        // SubversionOptions calls this only after its undo tasks have run without error.
        delegate.onAbort();
    }
}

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
import org.tmatesoft.translator.util.InstallationReport;
import org.tmatesoft.translator.util.ProductInfo;

/**
 * Listener that ignores every event, for callers that need a TranslationListener but report
 * nothing. Each method is an intentional no-op, so adding a method to the interface means adding
 * an empty body here; putting work in any method would change behaviour for every caller that
 * picked this listener to stay silent.
 */
final class NullSetupListener implements TranslationListener {

    public void startStep() {
    }

    public void onOptionChanged(boolean newValue) {
    }

    public void onSetupStart() {
    }

    public void onOwnerMismatch(boolean promptUser, String username,
                                String svnUrl, String ownerUsername, String userPath) {
    }

    public void onDetectionStart() {
    }

    public void onMappingsLoaded(List mappings) {
    }

    public void onSuccess(File dumpFile) {
    }

    public void onFailure(File dumpFile) {
    }

    public void onCommitStarted(RepositoryConfig repositoryConfig) {
    }

    public void onSettingsLoaded(ProductInfo info) {
    }

    public void onSettingsChanged(ProductInfo oldInfo, ProductInfo newInfo) {
    }

    public void onRevisionCopied(RepositoryConfig repositoryConfig, ConversionDirection direction, long revision) {
    }

    public void onMessage(InstallationReport installationReport) {
    }

    public void onDumpStarted(RepositoryConfig target, ConfigLocation kind, File dumpFile) {
    }

    public void onRevision(long revision) {
    }

    public void onSource(MetadataEvent metadata) {
    }

    public void onIdle() {
    }

    public void onCommitter(Committer committer) {
    }

    public void onCommitted(long r, RepositoryConfig target) {
    }

    public void onCommitFailed(Committer committer) {
    }

    public void onFileDumped(File file) {
    }

    public void onFileRemoved(File file) {
    }

    public void onPeriodScanned(LicenseRequest mark, Date currentDate, Date expirationDate) {
    }

    public void onListReady(List keys) {
    }

    public void onCleanup() {
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void onAbort() {
    }
}

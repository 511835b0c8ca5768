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

/**
 * ProcessListener that ignores every event. Each method is an intentional no-op, so adding a
 * method to the interface means adding an empty body here; putting work in any method would change
 * behaviour for every caller that chose this observer to stay silent.
 */
final class NullSetupObserver implements ProcessListener {

    public void startStep() {
    }

    public void onSuccess(File file) {
    }

    public void onMappingsLoaded(List paths) {
    }

    public void onSource(MetadataEvent metadata) {
    }

    public void onOptionChanged(boolean quiet) {
    }

    public void onOwnerMismatch(boolean promptUser, String username,
                                String svnUrl, String ownerUsername, String userPath) {
    }

    public void onRevision(long revision) {
    }

    public void onCommitted(long revision, RepositoryConfig repositoryConfig) {
    }

    public void onCommitter(Committer committer) {
    }

    public void onCommitStarted(RepositoryConfig repositoryConfig) {
    }

    public void onRevisionCopied(RepositoryConfig repositoryConfig, ConversionDirection direction, long revision) {
    }

    public void onDumpStarted(RepositoryConfig target, ConfigLocation kind, File dumpFile) {
    }

    public void onPeriodScanned(LicenseRequest request, Date currentDate, Date expiredDate) {
    }

    public void onMessage(InstallationReport installationReport) {
    }

    public void onSetupStart() {
    }

    public void onFailure(File file) {
    }

    public void onListReady(List warnings) {
    }

    public void onCommitFailed(Committer committer) {
    }

    public void onDetectionStart() {
    }

    public void onFileDumped(File file) {
    }

    public void onIdle() {
    }

    public void onFileRemoved(File file) {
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

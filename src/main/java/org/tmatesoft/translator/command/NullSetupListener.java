/*
 * TranslationListener in which every method has an empty body, so setup, detection, revision,
 * backup, error and pause events passed to it produce no output and change no state. It fits
 * callers that must hand over a listener but want the run to stay silent. Being final and
 * package-private, it is reachable only within this package and cannot be extended to override a
 * single event.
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

final class NullSetupListener implements TranslationListener {

    public void startStep() {
    }

    public void setRepositoryExists(boolean exists) {
    }

    public void onSetupStart() {
    }

    public void onSetupEnd() {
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

    public void setConfig(RepositoryConfig repositoryConfig) {
    }

    public void onSettingsLoaded(ProductInfo info) {
    }

    public void onSettingsChanged(ProductInfo oldInfo, ProductInfo newInfo) {
    }

    public void onRevisionCopied(RepositoryConfig repositoryConfig, ConversionDirection direction, long revision) {
    }

    public void onMessage(InstallationReport installationReport) {
    }

    public void prepare(RepositoryConfig target, ConfigLocation kind, File dumpFile) {
    }

    public void onRevision(long revision) {
    }

    public void onSource(MetadataEvent metadata) {
    }

    public void flush() {
    }

    /**
     * backup and restore keep nothing, so a file mapping backed up through this listener cannot be
     * restored from it later.
     */
    public void backup(FileMapping backup) {
    }

    public void onCommitted(long r, RepositoryConfig target) {
    }

    public void restore(FileMapping backup) {
    }

    public void onFileDumped(File file) {
    }

    public void onFileRemoved(File file) {
    }

    public void onPeriodScanned(LicenseRequest mark, Date currentDate, Date expirationDate) {
    }

    /**
     * Problem lists passed here are discarded without being shown.
     */
    public void onError(List problems) {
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

/*
 * A ProcessListener in which every method has an empty body, so each setup, detection, revision,
 * backup or lifecycle event passed to it is dropped. It can be given wherever such a listener is
 * required but no progress output is wanted. It holds no state, so one instance can serve several
 * callers.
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

public class NullTranslationListener implements ProcessListener {

    public void startStep() {
    }

    public void setRepositoryExists(boolean exists) {
    }

    public void onSetupStart() {
    }

    public void onSetupEnd() {
    }

    /**
     * Ignores ownership mismatch reports, whether or not the user is to be prompted.
     */
    public void onOwnerMismatch(boolean promptUser, String username, String svnUrl, String ownerUsername, String userPath) {
    }

    public void onDetectionStart() {
    }

    public void onMappingsLoaded(List paths) {
    }

    public void onSuccess(File file) {
    }

    public void onFailure(File file) {
    }

    public void setConfig(RepositoryConfig config) {
    }

    public void onSettingsLoaded(ProductInfo product) {
    }

    public void onSettingsChanged(ProductInfo oldProduct, ProductInfo product) {
    }

    public void onRevisionCopied(RepositoryConfig repository, ConversionDirection direction, long revision) {
    }

    public void onMessage(InstallationReport report) {
    }

    /**
     * Declares no exception and does nothing, so preparing through this listener never fails.
     */
    public void prepare(RepositoryConfig repository, ConfigLocation location, File file) {
    }

    public void onRevision(long revision) {
    }

    public void onSource(MetadataEvent event) {
    }

    public void flush() {
    }

    /**
     * Neither backup nor restore touches the FileMapping it receives.
     */
    public void backup(FileMapping backup) {
    }

    public void onCommitted(long revision, RepositoryConfig repository) {
    }

    public void restore(FileMapping backup) {
    }

    public void onFileDumped(File file) {
    }

    public void onFileRemoved(File file) {
    }

    public void onPeriodScanned(LicenseRequest request, Date from, Date to) {
    }

    public void onError(List problems) {
    }

    public void onCleanup() {
    }

    /**
     * onPause, onResume and onAbort are ignored as well, so failure handling that reports through
     * them shows nothing here.
     */
    public void onPause() {
    }

    public void onResume() {
    }

    public void onAbort() {
    }
}

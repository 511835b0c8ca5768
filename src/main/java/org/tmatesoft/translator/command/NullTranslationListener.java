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
 * Process listener whose methods all do nothing; extend it to override only the events of
 * interest.
 */
public class NullTranslationListener implements ProcessListener {

    public void begin() {
    }

    public void setQuiet(boolean quiet) {
    }

    public void finish() {
    }

    /**
     * Ignores ownership mismatch reports, whether or not they occur during rollback.
     */
    public void onOwnerMismatch(boolean rollback, String state, String context, String expectedOwner, String newOwner) {
    }

    public void fail() {
    }

    public void onPaths(List paths) {
    }

    public void onFile(File file) {
    }

    public void onRepository(File file) {
    }

    public void onCommitter(RepositoryConfig option) {
    }

    public void onCommit(RepositoryConfig committer, ConversionDirection direction, long i) {
    }

    public void onProgress(InstallationReport setup) {
    }

    public void onRevision(long revision) {
    }

    public void onDump(RepositoryConfig repository, ConfigLocation location, File file) {
    }

    public void onSource(MetadataEvent event) {
    }

    public void reset() {
    }

    public void onCommitter(Committer committer) {
    }

    public void onRevision(long revision, RepositoryConfig repository) {
    }

    public void onCommitterRemoved(Committer committer) {
    }

    public void onSkipped(File committer) {
    }

    public void onRemoved(File committer) {
    }

    /**
     * Note the order of the parameters: the license request comes first, then the two dates.
     */
    public void onRegistration(LicenseRequest start, Date end, Date registration) {
    }

    public void onWarnings(List warnings) {
    }

    public void onSkip() {
    }

    public void onAbort() {
    }

    public void onSync() {
    }

    public void onSummary() {
    }
}

/*
 * Turns translation events into console messages and log entries for an installation run. The
 * constructor resolves the repository location and creates a ConsoleConfigurationListener, which
 * receives some of the events. Flags set by earlier events decide where prepare prints blank
 * lines. The direction recorded by onRevisionCopied picks the wording and the counting scheme in
 * onSource and reportSuccess, and onRevision sets the total used for percentages. Backups, licence
 * dates and registration entries are collected during the run and reported by onCommitted and
 * onCleanup.
 */
package org.tmatesoft.translator.command;

import app.errors.ConfigException;
import app.repo.ops.ObjectRef;
import app.repo.ops.SvnUrl;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.jgit.lib.ObjectId;
import org.tmatesoft.translator.config.ConfigLocation;
import org.tmatesoft.translator.config.RepositoryConfig;
import org.tmatesoft.translator.license.LicenseRequest;
import org.tmatesoft.translator.license.RegistrationEntry;
import org.tmatesoft.translator.logging.ErrorLog;
import org.tmatesoft.translator.process.ConsoleReporter;
import org.tmatesoft.translator.sync.ConversionDirection;
import org.tmatesoft.translator.sync.FileMapping;
import org.tmatesoft.translator.sync.HookRepositoryUtil;
import org.tmatesoft.translator.sync.MetadataEvent;
import org.tmatesoft.translator.repository.RepositoryLocator;
import org.tmatesoft.translator.util.InstallationReport;
import org.tmatesoft.translator.util.ProductInfo;
import org.tmatesoft.translator.util.TranslatorException;

public class InstallProgressReporter implements TranslationListener {

    /**
     * Width of the progress bar in characters; progressBar uses the same value, 10.
     */
    private static final int BAR_WIDTH = 10;

    private final ConsoleReporter console;
    private final AbstractCommandOptions options;
    private final RepositoryLocator repositoryLocation;
    private final ConsoleConfigurationListener helper;

    private long startTime;
    /**
     * In Git-to-Subversion mode, the number of commits seen so far; in Subversion-to-Git mode, the
     * highest revision seen so far.
     */
    private long translatedCount;
    /**
     * Numerator of the progress percentage; onRevision sets it back to 0.
     */
    private long currentRevision;
    /**
     * Denominator of the progress percentage, set by onRevision.
     */
    private long lastRevision;
    /**
     * Null until onRevisionCopied runs. While it is null, logDirection and reportSuccess use the
     * Git-to-Subversion wording, but onSource takes its Subversion-to-Git branch.
     */
    private ConversionDirection direction;
    /**
     * Set by reportContinue; prepare then prints a blank line so its output is separated from that
     * message.
     */
    private boolean errorsCleared;
    /**
     * Set when a mapping has been printed by setConfig or by the helper; prepare then skips its
     * extra blank line.
     */
    private boolean mappingFound;
    /**
     * Read only by onAbort.
     */
    private boolean rollbackPending;

    /**
     * FileMapping entries recorded by backup() and listed by reportRebuilt.
     */
    private final List backups;

    private Date expirationDate;
    private Date evaluationDate;
    private final List registrations;

    /**
     * Set when binaries are installed or upgraded, so that prepare separates its output with a
     * blank line.
     */
    private boolean binariesChanged;

    public InstallProgressReporter(ConsoleReporter console, AbstractCommandOptions options) {
        this.console = console;
        this.options = options;
        RepositoryLocator locator;
        try {
            // If the path cannot be resolved, a locator built from the absolute form of the same
            // file is used, so construction does not fail here.
            locator = RepositoryLocator.forPath(options.getRepositoryPath());
        } catch(TranslatorException ex) {
            locator = RepositoryLocator.forAbsoluteFile(options.getRepositoryPath().getAbsoluteFile());
        }
        this.repositoryLocation = locator;
        this.helper = new ConsoleConfigurationListener(console, options, false);

        this.backups = new ArrayList();
        this.registrations = new ArrayList();

        // reset() leaves rollbackPending as it is; only setRepositoryExists changes it.
        this.reset();
    }

    /**
     * Puts the per-run counters, flags and collected lists back to their initial state. Within
     * this class it is called only by the constructor.
     */
    private void reset() {
        // -1 means startStep() has not been called yet.
        this.startTime = -1L;
        this.translatedCount = 0L;
        this.currentRevision = 0L;
        this.lastRevision = 0L;
        this.direction = null;
        this.backups.clear();

        this.expirationDate = null;
        this.evaluationDate = null;

        this.binariesChanged = false;
        this.errorsCleared = false;
        this.mappingFound = false;

        this.backups.clear();
        this.registrations.clear();
    }

    /**
     * The time recorded here is the start point for the elapsed seconds printed by reportSuccess.
     */
    public void startStep() {
        this.startTime = System.currentTimeMillis();
        this.console.printVersion();
    }

    public void setRepositoryExists(boolean pending) {
        this.rollbackPending = pending;
    }

    public void onSetupEnd() {
    }

    public void onSetupStart() {
    }

    public void onOwnerMismatch(boolean idea, String idea1, String idea2, String idea3, String idea4) {
        this.helper.onOwnerMismatch(idea, idea1, idea2, idea3, idea4);
    }

    public void onDetectionStart() {
        this.helper.onDetectionStart();
    }

    /**
     * Besides forwarding the list to the helper, this marks the mapping as shown, which changes
     * the blank-line choice in prepare.
     */
    public void onMappingsLoaded(List list) {
        this.helper.onMappingsLoaded(list);
        this.mappingFound = true;
    }

    public void onSuccess(File file) {
    }

    public void onFailure(File file) {
    }

    /**
     * Prints each location's Git root next to its translation root and ends with a blank line. For
     * that reason it sets mappingFound, so prepare does not add another blank line.
     */
    public void setConfig(RepositoryConfig config) {
        Set locations = config.getLocations();
        this.console.printBlankLine();
        this.console.printLine("Subversion to Git mapping has been found:");
        Iterator iterator = locations.iterator();

        while(iterator.hasNext()) {
            ConfigLocation path = (ConfigLocation)iterator.next();
            File git = path.getGitRepositoryRoot();
            String translated = path.getTranslationRoot();
            this.console.printPathStatus(git, translated);
        }

        this.console.printBlankLine();
        this.mappingFound = true;
    }

    public void onSettingsLoaded(ProductInfo version) {
        this.console.printLine("%s binaries have been installed (version %s#%s).", new Object[]{version.getName(), version.getVersion(), version.getBuildNumber()});
        this.binariesChanged = true;
    }

    public void onSettingsChanged(ProductInfo previous, ProductInfo current) {
        this.console.printLine("%s binaries have been upgraded (%s#%s > %s#%s).", new Object[]{current.getName(), previous.getVersion(), previous.getBuildNumber(), current.getVersion(), current.getBuildNumber()});
        this.binariesChanged = true;
    }

    public void onMessage(InstallationReport report) {
        this.reportContinue(report, "installation");
    }

    void reportContinue(InstallationReport report, String command) {
        // A null or error report counts as not interrupted (a warning report is the one left by a
        // run that did not finish), so the errors-cleared message is printed.
        // Either branch sets errorsCleared, which makes prepare print a leading blank line.
        if(report != null && report.isWarning()) {
            this.console.printLine("Continuing after an interrupted %s.", new Object[]{command});
        } else {
            this.console.printLine("Information on previously encountered errors is cleared.");
        }

        this.errorsCleared = true;
    }

    /**
     * Starts a new count for this translation. The messages go to the ErrorLog, not the console.
     * Only the Subversion-to-Git branch logs the revision argument.
     */
    public void onRevisionCopied(RepositoryConfig config, ConversionDirection direction, long revision) {
        this.direction = direction;
        this.translatedCount = 0L;
        if(direction == ConversionDirection.GIT_TO_SVN) {
            ErrorLog.getInstance().logInfo("Translating Git commits to Subversion revisions...");
            ErrorLog.getInstance().logFormatted("From: \'%s\'", new Object[]{this.options.getCloneTarget()});
            ErrorLog.getInstance().logFormatted("Into: \'%s\'", new Object[]{this.repositoryLocation.getWorkDir()});
        } else {
            ErrorLog.getInstance().logInfo("Translating Subversion revisions to Git commits...");
            ErrorLog.getInstance().logFormatted("Subversion revisions: %s.", new Object[]{Long.valueOf(revision)});
        }

    }

    public void prepare(RepositoryConfig config, ConfigLocation path, File git) throws TranslatorException {
        // A blank line is skipped only when the mapping was already printed (which ended with a
        // blank line) and no binary or error-clearing message has appeared since.
        if(!this.binariesChanged && !this.errorsCleared) {
            if(!this.mappingFound) {
                this.console.printBlankLine();
            }
        } else {
            this.console.printBlankLine();
        }

        // With several locations, each one is named and the direction line is indented under it;
        // with a single location, only an unindented direction line is printed.
        boolean single = config.getLocations().size() == 1;

        try {
            if(!single) {
                String translated = ConsoleReporter.formatPath(path.getTranslationRoot());
                this.console.printLine("Processing \'%s\'", new Object[]{translated});
                SvnUrl svn = HookRepositoryUtil.resolveUrl(config, this.repositoryLocation.getWorkDir());
                String translationRoot = path.getTranslationRoot();
                SvnUrl translatedSvn;
                // A translation root of "." or "/" means the whole repository, so the URL is used
                // as it is; a root such as "trunk" is appended to the repository URL.
                if(!".".equals(translationRoot) && !"/".equals(translationRoot)) {
                    translatedSvn = svn.appendPath(translationRoot);
                } else {
                    translatedSvn = svn;
                }

                ErrorLog.getInstance().logFormatted("Translating \'%s\' to \'%s\'.", new Object[]{translatedSvn, git});
                this.logTranslationBegin();
            } else {
                this.logTranslationContinue();
                ErrorLog.getInstance().logFormatted("Translating \'%s\'.", new Object[]{this.repositoryLocation.getWorkDir()});
            }

        } catch (ConfigException ex) {
            throw TranslatorException.createFromCause(ex);
        }
    }

    /**
     * Resets the position and sets the total, so percentDone measures progress against this
     * revision.
     */
    public void onRevision(long revision) {
        this.currentRevision = 0L;
        this.lastRevision = revision;
    }

    private void logTranslationBegin() {
        this.logDirection(true);
    }

    private void logTranslationContinue() {
        this.logDirection(false);
    }

    private void logDirection(boolean indent) {
        String message;
        if(this.direction == ConversionDirection.SVN_TO_GIT) {
            message = "Translating Subversion revisions to Git commits...";
        } else {
            message = "Translating Git commits to Subversion revisions...";
        }

        if(indent) {
            this.console.printIndentedLine(message);
        } else {
            this.console.printLine(message);
        }

    }

    public void onSource(MetadataEvent event) {
        // Each Git commit increments both counters. If the commit has no Subversion revision yet
        // (a negative value), the running count is shown instead, so the third such commit prints
        // as r3.
        if(this.direction == ConversionDirection.GIT_TO_SVN) {
            ++this.translatedCount;
            ++this.currentRevision;
            String gitSvn = ObjectId.toString(ObjectRef.unwrap(event.getRevision().getCommitId()));
            long svnRev = event.getRevision().getRevision();
            if(svnRev < 0L) {
                svnRev = this.translatedCount;
            }

            int percent = this.percentDone(this.currentRevision, this.lastRevision);
            String bar = this.progressBar(percent);
            this.console.printProgress("%s => r%s  |  %s%%  %s", new Object[]{gitSvn, Long.valueOf(svnRev), Integer.valueOf(percent), bar});
        } else {
            long svnRev1 = event.getRevision().getRevision();
            // Subversion revisions are used directly as the position, with negative values clamped
            // to 0. translatedCount keeps the largest one seen, so a revision that arrives out of
            // order does not lower it.
            this.currentRevision = svnRev1 > 0L?svnRev1:0L;
            this.translatedCount = Math.max(this.translatedCount, this.currentRevision);
            String git = ObjectId.toString(ObjectRef.unwrap(event.getRevision().getCommitId()));
            int percent1 = this.percentDone(this.currentRevision, this.lastRevision);
            String bar1 = this.progressBar(percent1);
            this.console.printProgress("r%s => %s  |  %s%%  %s", new Object[]{Long.valueOf(this.currentRevision), git, Integer.valueOf(percent1), bar1});
        }

    }

    /**
     * Fills a ten-character bar. For example, 37% gives floor(3.7) = 3 bars plus 7 spaces, "[|||
     * ]"; 100% or more fills all ten.
     */
    private String progressBar(int percent) {
        int width;
        if(percent >= 100) {
            width = 10;
        } else {
            width = (int)Math.floor(10.0D * (double)percent / 100.0D);
        }

        StringBuilder builder = new StringBuilder();
        builder.append('[');

        int i;
        for(i = 0; i < width; ++i) {
            builder.append('|');
        }

        for(i = 0; i < 10 - width; ++i) {
            builder.append(' ');
        }

        builder.append(']');
        return builder.toString();
    }

    /**
     * Any current value at or above total gives 100, which also covers a total of 0 and avoids
     * dividing by zero. Otherwise the result is truncated: 25 of 200 gives 12.
     */
    private int percentDone(long current, long total) {
        return current >= total?100:(int)((double)current / (double)total * 100.0D);
    }

    /**
     * Makes the same null printProgress call that reportFailed and reportInterrupted make before
     * they print.
     */
    public void flush() {
        this.console.printProgress((String)null, new Object[0]);
    }

    public void backup(FileMapping backup) {
        this.backups.add(backup);
    }

    /**
     * The config argument is not read; lastRevision becomes the revision count reported for
     * Subversion-to-Git runs.
     */
    public void onCommitted(long lastRevision, RepositoryConfig config) {
        this.reportSuccess("installation", lastRevision);
    }

    void reportSuccess(String command, long maxRevision) {
        // Whole seconds since startStep(), truncated.
        long totalTime = (System.currentTimeMillis() - this.startTime) / 1000L;
        // Negative revision numbers are reported as 0.
        long totalRevisions = maxRevision > 0L?maxRevision:0L;
        this.console.printBlankLine();
        if(this.direction == ConversionDirection.SVN_TO_GIT) {
            this.console.printIndentedLine("Subversion revisions translated: %s.", new Object[]{Long.valueOf(totalRevisions)});
        } else {
            this.console.printIndentedLine("Git commits translated: %s.", new Object[]{Long.valueOf(this.translatedCount)});
        }

        this.console.printIndentedLine("Total time: %s seconds.", new Object[]{Long.valueOf(totalTime)});
        if(this.options.isRebuild()) {
            this.reportRebuilt();
        }

        this.console.printBlankLine();
        this.console.printLine("%s SUCCESSFUL", new Object[]{command.toUpperCase()});
    }

    /**
     * With a single backup, only its target is printed, and only when the entry is non-null. With
     * several backups, each non-null entry prints its source and target. An empty list prints
     * nothing.
     */
    private void reportRebuilt() {
        if(!this.backups.isEmpty()) {
            if(this.backups.size() == 1) {
                FileMapping backup = (FileMapping)this.backups.get(0);
                this.console.printBlankLine();
                this.console.printLine("Git repository has been rebuilt.");
                if(backup != null) {
                    this.console.printLine("Original Git repository copied to \'%s\'", new Object[]{backup.getTarget()});
                }
            } else {
                this.console.printBlankLine();
                this.console.printLine("Git repositories have been rebuilt.");
                Iterator iterator = this.backups.iterator();

                while(iterator.hasNext()) {
                    FileMapping backup1 = (FileMapping)iterator.next();
                    if(backup1 != null) {
                        this.console.printLine("Original Git repository \'%s\'", new Object[]{backup1.getSource()});
                        this.console.printIndentedLine("copied to \'%s\'", new Object[]{backup1.getTarget()});
                    }
                }
            }

        }
    }

    public void restore(FileMapping backup) {
        this.console.printLine("Restoring git repository at \'%s\' from backup at \'%s\'.", new Object[]{backup.getSource(), backup.getTarget()});
    }

    public void onFileDumped(File gitRepository) {
        this.console.printBlankLine();
        this.console.printLine("WARNING: Subversion repository at \'%s\' is not empty.\nWARNING: It is only possible to import Git repository into an empty Subversion repository.\nWARNING: Commits will not be imported from \'%s\'.", new Object[]{this.repositoryLocation.getWorkDir(), gitRepository});
    }

    public void onFileRemoved(File toDelete) {
        this.console.printBlankLine();
        this.console.printLine("WARNING: Failed to delete file \'%s\';", new Object[]{toDelete.getAbsolutePath()});
        this.console.printLine("WARNING: Please delete this file manually to enable access to repositories.");
    }

    /**
     * The request argument is not kept; only the two dates are, and checkRegistration reads them
     * later.
     */
    public void onPeriodScanned(LicenseRequest request, Date evaluationDeadline, Date expirationDate) {
        this.evaluationDate = evaluationDeadline;
        this.expirationDate = expirationDate;
    }

    /**
     * Entries collected here are printed, one message each, by reportKeyNotices.
     */
    public void onError(List entries) {
        this.registrations.addAll(entries);
    }

    public void onCleanup() {
        this.checkRegistration();
    }

    /**
     * At most one notice is printed. Registration entries take precedence, then the EAP expiry
     * (only for an EAP build with a known expiration date), then the unregistered notice (when an
     * evaluation deadline is known).
     */
    private void checkRegistration() {
        if(!this.registrations.isEmpty()) {
            this.reportKeyNotices();
        } else if(ProductInfo.getInstance().isEap() && this.expirationDate != null) {
            this.reportEapExpiry();
        } else if(this.evaluationDate != null) {
            this.reportUnregistered();
        }

    }

    private void reportKeyNotices() {
        this.console.printBlankLine();
        this.console.printLine("WARNING: Important information on %s registration:", new Object[]{ProductInfo.getInstance().getName()});
        Iterator iterator = this.registrations.iterator();

        while(iterator.hasNext()) {
            RegistrationEntry entry = (RegistrationEntry)iterator.next();
            this.console.printLine(entry.getMessage());
        }

    }

    private void reportEapExpiry() {
        this.console.printBlankLine();
        // Style 2 is DateFormat.MEDIUM, formatted in the default locale.
        DateFormat format = SimpleDateFormat.getDateInstance(2);
        this.console.printLine("This EAP build registration key expires on %s.\nUpon registration key expiration %s will remain fully functional.", new Object[]{format.format(this.expirationDate), ProductInfo.getInstance().getName()});
    }

    private void reportUnregistered() {
        this.console.printBlankLine();
        // Positional specifiers let the product name (%1$s) appear several times from a single
        // argument.
        this.console.printLine("Your copy of %1$s is not registered for repository at \'%2$s\'.\nYou may use %1$s for evaluation purposes.\n\nFor production use, please obtain registration key at http://www.%3$s/ and register %1$s.\nRegistration is free for Open Source, Educational and Startup projects.", new Object[]{ProductInfo.getInstance().getName(), this.repositoryLocation.getWorkDir(), ProductInfo.getInstance().getHost()});
    }

    public void onPause() {
        this.reportInterrupted("installation");
    }

    /**
     * Written to the error output. It ends with the command line that resumes the run: the script
     * name, the options' command name and the repository path, quoted if needed.
     */
    void reportInterrupted(String command) {
        this.console.printProgress((String)null, new Object[0]);
        this.console.printErrorLine("");
        this.console.printErrorLine("");
        this.console.printRedErrorLine(command.toUpperCase() + " INTERRUPTED");
        this.console.printErrorLine("");
        this.console.printErrorLine("You may continue %s later by running a command:", new Object[]{command});
        this.console.printIndentedError(ProductInfo.getInstance().getScriptName() + " " + this.options.getName() + " " + ConsoleReporter.quoteIfNeeded(this.options.getRepositoryPath().getPath()));
    }

    public void onResume() {
        this.reportFailed("installation");
    }

    /**
     * Clears the progress line first so the FAILED banner starts on its own line.
     */
    void reportFailed(String command) {
        this.console.printProgress((String)null, new Object[0]);
        this.console.printBlankLine();
        this.console.printRedLine(command.toUpperCase() + " FAILED");
        this.console.printBlankLine();
    }

    public void onAbort() {
        // Prints only after setRepositoryExists(true).
        if(this.rollbackPending) {
            this.console.printLine("All changes made to your Subversion repository have been rolled back.");
            this.console.printBlankLine();
        }

    }
}

/*
 * Runs one background worker per repository that serializes translation between Git and
 * Subversion. Hook callbacks on other threads update a shared SyncQueueState while holding this
 * thread's monitor and then call notifyAll: push for pre-receive, close for post-receive and
 * onMessage for a new Subversion transaction. run waits on the same monitor, takes a snapshot,
 * translates, subtracts the snapshot and releases the Git lock so blocked callers can resume.
 * start blocks until run has signalled through a separate monitor object. A saved installation
 * report can disable either side, and translation failures are written as such a report.
 */
package org.tmatesoft.translator.daemon;

import java.io.File;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.io.fs.FSFS;
import org.tmatesoft.svn.core.internal.wc.SVNFileType;
import org.tmatesoft.translator.config.RepositoryConfig;
import org.tmatesoft.translator.config.SettingKey;
import org.tmatesoft.translator.logging.ErrorLog;
import org.tmatesoft.translator.repository.RepositorySync;
import org.tmatesoft.translator.sync.ConversionDirection;
import org.tmatesoft.translator.sync.RevisionListener;
import org.tmatesoft.translator.util.FormattedException;
import org.tmatesoft.translator.util.InstallationReport;
import org.tmatesoft.translator.util.TranslatorException;

public class SyncThread2 extends Thread implements SyncWorker {

    /**
     * The longest time, in ms, that awaitTransactions polls for queued transactions to be
     * installed: 10 000 ms, checked every POLL_INTERVAL_MS.
     */
    private static final long TRANSLATION_TIMEOUT_MS = 1000L * 10L;
    private static final long POLL_INTERVAL_MS = 100L;
    /**
     * Public because SyncQueueState.isPostReceiveTimedOut compares against it; after 30 000 ms
     * without a post-receive, the run loop sets the post-receive count itself.
     */
    public static final long POST_RECEIVE_TIMEOUT_MS = 1000L * 30L;
    /**
     * Upper bound on each idle wait in run, so the timeout and lock-release checks run at least
     * every 5 s even without notifications.
     */
    private static final long IDLE_WAIT_MS = 1000L * 5L;

    private RepositorySync repositoryInfo;
    private Daemon daemon;
    /**
     * Shared queue state; every access to this field in this class happens inside a block
     * synchronized on this thread object.
     */
    private SyncQueueState queue;

    /**
     * A separate lock and flag for the start handshake, so start can wait without contending for
     * this thread's own monitor, which run and the hook callbacks use.
     */
    private final Object monitor = new Object();
    private boolean started;

    public SyncThread2(Daemon daemon, RepositorySync repositoryInfo) {
        // The thread is named after the repository base directory's absolute path and marked as a
        // daemon thread, so it does not keep the JVM alive on its own.
        super(repositoryInfo.getBaseDir().getAbsolutePath());
        setDaemon(true);
        this.queue = new SyncQueueState();
        this.repositoryInfo = repositoryInfo;
        this.daemon = daemon;
    }

    private RepositoryConfig getSettings() {
        return repositoryInfo.getSettings();
    }

    @Override
    public void sync(DaemonContext context) {
        // do nothing; sync thread runs at all times, not on demand
    }

    @Override
    public void scheduleSync(DaemonContext context) {
        // do nothing; sync thread runs at all times, not on demand
    }

    @Override
    public void start() {
        // super.start must come first: only run sets the started flag, so awaitStarted returns
        // only after the worker has entered its loop.
        super.start();
        // wait for the worker thread to signal that it is running
        awaitStarted();
    }

    private void signalStarted() {
        // called from the child thread
        synchronized (monitor) {
            // run calls this on every loop pass, so only the first call sets the flag and notifies
            // the waiter in awaitStarted.
            if (!started) {
                started = true;
                monitor.notify();
            }
        }
    }

    /**
     * Called for a new Subversion transaction. Holding this monitor, it returns quietly if the
     * report disables Subversion, and waits while a push holds the Git lock. It then checks Git
     * file permissions, prepares revision files, queues txn and wakes run.
     */
    @Override
    public synchronized void onMessage(DaemonContext context, String txn) throws TranslatorException {
        // check if we should initiate a translation
        if (!isRepositoryEnabled()) {
            ErrorLog.getInstance().logFormatted("Failed to add transaction '%s': Subversion repository disabled by error report", txn);
            return;
        }

        // await pending checks of user permissions
        while (queue.isGitLocked()) {
            try {
                wait();
            } catch (InterruptedException e) {
                ErrorLog.getInstance().logException(e);
            }
            // might have been enabled/disabled while waiting
            if (!isRepositoryEnabled()) {
                return;
            }
            InstallationReport status = loadLock();
            if (status != null && !status.isSvnEnabled()) {
                return;
            }
        }

        File baseDir = repositoryInfo.getBaseDir();
        List checkedPaths = repositoryInfo.getRepository().collectNonWritableGitFiles();
        if (!checkedPaths.isEmpty()) {
            // Throws FormattedException before the transaction is queued, so a permission failure
            // leaves the queue unchanged.
            checkWritePermissions(checkedPaths);
        }

        // Must run before addTransaction: the count it reads does not yet include txn, and its +1
        // accounts for it.
        prepareRevisionFiles(baseDir);
        queue.addTransaction(txn);
        notifyAll();
    }

    /**
     * Builds a multi-line message naming the current user (or unknown), listing the absolute path
     * of each non-writable file and giving recovery steps, then throws it; an empty list returns
     * without throwing.
     */
    private void checkWritePermissions(List checkedPaths) throws FormattedException {
        if (checkedPaths.isEmpty()) {
            return;
        }

        final String currentUser = System.getProperty("user.name", "unknown");
        final StringBuilder errorBuilder = new StringBuilder();
        errorBuilder.append("ERROR:\n");
        errorBuilder.append("\tNot enough permissions; some files are not writable for user '");
        errorBuilder.append(currentUser);
        errorBuilder.append("':\n");
        for (Iterator it = checkedPaths.iterator(); it.hasNext();) {
            final File path = (File) it.next();
            errorBuilder.append("\t");
            errorBuilder.append(path.getAbsolutePath());
            errorBuilder.append('\n');
        }
        errorBuilder.append('\n');
        errorBuilder.append("TO RECOVER:\n");
        errorBuilder.append("\t  A) Make sure Subversion and Git servers are ran on behalf of the same user\n");
        errorBuilder.append("\tOR\n");
        errorBuilder.append("\t  B) Make sure the servers are ran on behalf of the users belonging to the same group\n");
        errorBuilder.append("\t     and 'core.shared' option is set to true in SubGit configuration file:\n");
        errorBuilder.append("\t     ");
        errorBuilder.append(repositoryInfo.getRepositoryLocation().getConfigFile());
        errorBuilder.append('\n');
        errorBuilder.append('\n');
        errorBuilder.append("\tFix this problem and then push your commits once again.");
        errorBuilder.append('\n');
        throw new FormattedException(errorBuilder.toString());
    }

    /**
     * On a sharded FSFS repository, requests the new revision and revision-properties files for
     * revisions ahead of the youngest one. It steps down by the shard size from the count of
     * queued transactions plus one. A non-sharded repository, where max files per directory is 0
     * or less, returns early. SVNException is rethrown as TranslatorException.
     */
    private void prepareRevisionFiles(File repositoryBaseDir) throws TranslatorException {
        FSFS fsfs = new FSFS(repositoryBaseDir);
        long transactionCount = queue.transactions.size() + 1;
        final long filesPerDirectory;
        final long youngestRevision;
        try {
            fsfs.readDBFormat();
            filesPerDirectory = fsfs.getMaxFilesPerDirectory();
            if (filesPerDirectory <= 0) {
                // fsfs is non-sharded, ignore
                return;
            }
            youngestRevision = fsfs.getYoungestRevision();
        } catch (SVNException e) {
            throw TranslatorException.createFromCause(e);
        }
        // Example: youngest 1000, shard size 2, and two queued transactions plus this one give
        // count 3, so revisions 1003 and 1001 are visited and count -1 ends the loop. With shard
        // size 1000, only 1003 is visited.
        for (; transactionCount > 0L; transactionCount -= filesPerDirectory) {
            final long revision = youngestRevision + transactionCount;
            fsfs.getNewRevisionFile(revision);
            fsfs.getNewRevisionPropertiesFile(revision);
        }
    }

    /**
     * Pre-receive path. It returns at once when the report disables Git, and refuses the push
     * while Subversion transactions are queued. Otherwise it increments the pre-receive count,
     * which takes the Git lock. On a permission failure the count is decremented in finally before
     * the exception reaches the caller. On success the lock stays held until run releases it.
     */
    @Override
    public synchronized void push(DaemonContext context, List newRemoteRefs) throws TranslatorException {
        if (!isAcceptingPreReceive()) {
            return;
        }

        if (queue.hasTransactions()) {
            // Subversion to Git translation is in progress; refuse pushes until it's complete
            throw new FormattedException("Subversion to Git translation is in progress;\n" +
                    "please pull new changes in a few moments and then push your commits once again.");
        }
        queue.incrementPreReceiveCount();
        // make sure file permissions are compatible with svn
        final List checkedPaths = repositoryInfo.getRepository().collectNonWritableSvnFiles();
        if (!checkedPaths.isEmpty()) {
            try {
                checkWritePermissions(checkedPaths);
            } finally {
                // release git lock and allow other pushes
                queue.decrementPreReceiveCount();
            }
        }
        // hold git lock to prevent pushes until git to subversion sync is complete
    }

    /**
     * Post-receive path. It counts one post-receive, which the queue ignores if it would exceed
     * the pre-receive count, and wakes run, because a counted post-receive is pending work.
     */
    @Override
    public synchronized void close() {
        // increment post-receive counter
        queue.incrementPostReceiveCount();
        notifyAll();
    }

    @Override
    public void run() {
        // start listener loop
        while (true) {
            SyncQueueState job;
            synchronized (this) {
                // Called inside the loop so the handshake completes on the first pass; later calls
                // change nothing.
                signalStarted();
                while (!queue.hasPendingWork()) {
                    try {
                        wait(IDLE_WAIT_MS);
                    } catch (InterruptedException e) {
                        // Interrupts are swallowed and the pending-work check is repeated; the
                        // loop has no exit.
                        continue;
                    }

                    // Example: a push raised the pre-receive count to 1 but no close arrived. 30 s
                    // after the last count change, the post-receive count is set to 1, which makes
                    // hasPendingWork true and ends this wait.
                    if (queue.isPostReceiveTimedOut()) {
                        ErrorLog.getInstance().logFormatted("Post-receive timeout, state: %s", queue);
                        // post-receive callback did not happen; set post-receive counter by hand
                        queue.bumpPostReceiveCount();
                    }
                    // Wakes callers blocked in onMessage once an idle queue has dropped its lock.
                    if (queue.releaseGitLock()) {
                        notifyAll();
                    }
                }
                // The snapshot fixes which post-receives and transactions this pass treats as
                // done; anything added during translation stays in the live queue for the next
                // pass.
                job = queue.copy();
                ErrorLog.getInstance().logFormatted("Snapshot before translation: %s", job);
            }

            // prepare queue state, in case transactions in state are not all here
            job = awaitTransactions(job, TRANSLATION_TIMEOUT_MS);

            // perform translation
            try {
                // Throws before sync when the configured mode rules out this job's direction, so
                // the catch below records it like any other failure.
                checkTranslationDirection(job);
                repositoryInfo.sync(RevisionListener.DEFAULT);
                repositoryInfo.unlockAll();
            } catch (Throwable e) {
                // log and report the failure
                ErrorLog.getInstance().logException(e);
                boolean translatedToSubversion;
                boolean pushesToGitAllowed;

                // SVN_SAFE passes translatedToSubversion false and pushesToGitAllowed true, and
                // GIT_SAFE passes the opposite. Any other mode uses the SVN_SAFE pair when the job
                // had Subversion transactions and the GIT_SAFE pair otherwise.
                switch (getSettings().getPathEncodingMode()) {
                    case SVN_SAFE:
                        translatedToSubversion = false;
                        pushesToGitAllowed = true;
                        break;
                    case GIT_SAFE:
                        pushesToGitAllowed = false;
                        translatedToSubversion = true;
                        break;
                    default:
                        if (job.hasTransactions()) {
                            translatedToSubversion = false;
                            pushesToGitAllowed = true;
                        } else {
                            translatedToSubversion = true;
                            pushesToGitAllowed = false;
                        }
                        break;
                }
                reportError(e, translatedToSubversion, pushesToGitAllowed);
            } finally {
                synchronized (this) {
                    ErrorLog.getInstance().logFormatted("State after translation: %s", queue);
                    // Subtracting the snapshot instead of clearing the queue keeps work that
                    // arrived during translation: live post 2 with snapshot post 1 leaves 1 for
                    // the next pass.
                    queue.subtractCompleted(job);
                    ErrorLog.getInstance().logFormatted("State after subtraction of pre-translation snapshot: %s", queue);
                    // allow other thread to check permissions and finish if anything
                    try {
                        // notifyAll also runs whenever a report exists, so onMessage waiters
                        // re-read it and can return if the report saved in the catch block
                        // disabled Subversion.
                        if (queue.releaseGitLock() || loadLock() != null) {
                            notifyAll();
                        }
                    } catch (TranslatorException e) {
                        ErrorLog.getInstance().logException(e);
                    }
                    // A fresh copy taken under the monitor, so the idle check below reads a
                    // consistent state.
                    job = queue.copy();
                }

                daemon.checkLicense();

                // A busy queue loops straight back. An idle queue (no transactions, both counts
                // zero) requests shutdown, and the loop still continues afterwards.
                if (!job.isIdle()) {
                    continue;
                }

                // when idle, initiate daemon shutdown
                ErrorLog.getInstance().logFormatted("Queue state is idle: %s", job);
                daemon.requestShutdown(false);
            }
        }
    }

    /**
     * A job with queued transactions needs SVN_TO_GIT, otherwise GIT_TO_SVN. When the configured
     * translate mode equals that direction, it fails with a message naming the option key. A null
     * mode never fails.
     */
    private void checkTranslationDirection(SyncQueueState job) throws TranslatorException {
        ConversionDirection translateMode = getSettings().getTranslateMode();
        if (translateMode == null) {
            // unknown translation direction
            return;
        }

        ConversionDirection desiredDirection = job.hasTransactions() ? ConversionDirection.SVN_TO_GIT : ConversionDirection.GIT_TO_SVN;
        if (translateMode == desiredDirection) {
            throw TranslatorException.createFormatted(
                "Translation for direction %s failed because of %s option.",
                desiredDirection.getName(), SettingKey.TRANSLATION_FAIL_ON_TRANSLATION.getKey()
            );
        }
    }

    /**
     * Polls every POLL_INTERVAL_MS until at least one queued transaction's directory is no longer
     * a directory, meaning Subversion has installed it. It then returns a copy of the snapshot
     * restricted to the installed transactions; the rest stay in the live queue. With no
     * transactions, or after timeoutMs, it returns the snapshot unchanged.
     */
    private SyncQueueState awaitTransactions(SyncQueueState queue, long timeoutMs) {
        if (!queue.hasTransactions()) {
            ErrorLog.getInstance().logInfo("State has no queued transactions.");
            return queue;
        }

        File baseDir = repositoryInfo.getRepositoryLocation().getWorkDir();
        FSFS fsfs = new FSFS(baseDir);

        Set transactions = new HashSet();
        transactions.addAll(queue.getTransactions());

        long timeout = 0;
        // With timeoutMs 10 000, the loop makes at most 100 polls; an interrupted sleep still
        // counts as 100 ms.
        while (transactions.size() > 0 && timeoutMs > timeout) {
            try {
                Thread.sleep(POLL_INTERVAL_MS);
            } catch (InterruptedException e) {
                ErrorLog.getInstance().logException(e);
            }
            timeout += POLL_INTERVAL_MS;

            // fetch all transactions that have been installed since last fetch
            Set installedTransactions = new HashSet();
            for (Iterator txns = transactions.iterator(); txns.hasNext();) {
                final String txn = (String) txns.next();
                SVNFileType txnType = SVNFileType.getType(fsfs.getTransactionDir(txn));

                if (txnType != SVNFileType.DIRECTORY) {
                    // transaction has been installed and is no longer modifiable
                    txns.remove();
                    installedTransactions.add(txn);
                }
            }

            if (!installedTransactions.isEmpty()) {
                ErrorLog.getInstance().logFormatted("Detected fixed transactions: %s", installedTransactions);
                return queue.withTransactions(installedTransactions);
            }
        }
        ErrorLog.getInstance().logFormatted("Timeout while waiting for installed transactions: %s milliseconds", timeout);
        return queue;
    }

    @Override
    public synchronized boolean isIdle() {
        return queue.isIdle();
    }

    /**
     * Reads the installation report from the target dir; a null result means none is saved, which
     * isRepositoryEnabled and isAcceptingPreReceive treat as enabled.
     */
    protected InstallationReport loadLock() throws TranslatorException {
        return InstallationReport.load(getSettings().getTargetDir());
    }

    /**
     * Loops on the flag so spurious wakeups do not end the wait; interrupts are logged and waiting
     * continues, so start cannot return before run has signalled.
     */
    private void awaitStarted() {
        synchronized (monitor) {
            while (!started) {
                try {
                    monitor.wait();
                } catch (InterruptedException e) {
                    ErrorLog.getInstance().logException(e);
                }
            }
        }
    }

    private boolean isRepositoryEnabled() throws TranslatorException {
        final InstallationReport status = loadLock();
        return status == null || status.isSvnEnabled();
    }

    private boolean isAcceptingPreReceive() throws TranslatorException {
        final InstallationReport status = loadLock();
        return status == null || status.isGitEnabled();
    }

    /**
     * Writes an error report under the parent of the target dir. It then saves an installation
     * report, built from the cause and the two flags, into the target dir, where loadLock reads it
     * on later hook calls.
     */
    protected void reportError(Throwable cause, boolean translatedToSubversion, boolean pushesToGitAllowed) {
        RepositoryConfig settings = getSettings();
        File baseDir = settings.getTargetDir().getParentFile();
        InstallationReport.fromException(cause, ErrorLog.getInstance().createReport(baseDir, "sync"), translatedToSubversion, pushesToGitAllowed)
            .save(settings.getTargetDir());
    }

}

/*
 * Takes the repository's exclusive file lock, polling in 500 ms steps until it gets the lock or
 * 2000 ms have passed. Each pass re-reads the pid file and deletes it when its daemon info is
 * invalid or its process is no longer running. When checkProcessExists is set and a readable pid
 * file remains, the lock is not kept and the wait goes on. On timeout the NamePair handler decides
 * the outcome, and if it returns instead of throwing, the caller gets null. A returned FileLock
 * must be released by its holder.
 */
package org.tmatesoft.translator.sync;

import org.tmatesoft.translator.config.RepositoryConfig;
import org.tmatesoft.translator.logging.ErrorLog;
import org.tmatesoft.translator.process.DaemonInfo;
import org.tmatesoft.translator.process.FileLocker;
import org.tmatesoft.translator.process.PidFile;
import org.tmatesoft.translator.daemon.SectionSettings;
import org.tmatesoft.translator.util.TranslatorException;

public class FileLock {

    private static final long LOCK_TIMEOUT_MS = 2000L;

    private final FileLocker locker;

    public static FileLock acquire(AbstractRepository context, boolean checkProcessExists, CommandContext cancelCheck, NamePair failHandler) throws TranslatorException {
        return acquireWithLocator(context, checkProcessExists, context.getRepositoryConfig(), cancelCheck, failHandler);
    }

    public static FileLock acquireWithLocator(AbstractRepository wcRoot, boolean checkProcessExists, RepositoryConfig locator, CommandContext cancelCheck, NamePair failHandler) throws TranslatorException {
        SectionSettings repository = locator.getRepository();

        PidFile pidFile = new PidFile(repository.getExecutable());
        long timeoutMS = 0L;
        FileLocker locker = null;
        while (locker == null) {
            // Cancellation is checked at the start of every pass and before every sleep, so a
            // cancel throws InternalException within one 500 ms step.
            cancelCheck.checkCancelled();
            DaemonInfo daemonInfo = pidFile.readDaemonInfo();
            ErrorLog.getInstance().logFormatted("Daemon info %s from file '%s'", daemonInfo, pidFile.getFile());
            if (daemonInfo.isValid()) {
                if (!wcRoot.getEnvironment().isProcessRunning(daemonInfo.getPid())) {
                    pidFile.deletePidFile();
                }
            } else {
                pidFile.deletePidFile();
            }
            // The lock is tried only when the process check is off or no pid file can be read.
            // Otherwise the code falls through to the wait that reports the running daemon.
            if (!checkProcessExists || !pidFile.isPidFileReadable()) {
                locker = pidFile.checkLock();
                if (checkProcessExists) {
                    // A daemon may write its pid file between checkLock and this test. The lock is
                    // then given back, so it is not held while a daemon's pid file is present.
                    if (locker != null && pidFile.isPidFileReadable()) {
                        if (!locker.release()) {
                            ErrorLog.getInstance().logInfo("Failed to release exclusive lock");
                        }
                        locker = null;
                    }
                }
                if (locker == null) {
                    cancelCheck.checkCancelled();
                    try {
                        // An interrupted sleep is logged and still counted as a full 500 ms step.
                        Thread.sleep(500L);
                    } catch (InterruptedException ie) {
                        ErrorLog.getInstance().logException(ie);
                    }
                    timeoutMS += 500L;
                    // Four steps of 500 ms reach 2000, so at most four waits pass before the
                    // handler runs.
                    if (timeoutMS >= LOCK_TIMEOUT_MS) {
                        // This path reports a busy lock with no daemon details, so the handler
                        // gets only the root directory and environment.
                        failHandler.processDefault(wcRoot.getRootDirectory(), wcRoot.getEnvironment());
                        return null;
                    }
                }
                continue;
            }
            cancelCheck.checkCancelled();
            try {
                Thread.sleep(500L);
            } catch (InterruptedException ie) {
                ErrorLog.getInstance().logException(ie);
            }
            timeoutMS += 500L;
            if (timeoutMS >= LOCK_TIMEOUT_MS) {
                // Here a readable pid file still exists, so the handler receives the daemon info
                // and pid file to name or kill that process.
                failHandler.process(wcRoot.getRootDirectory(), daemonInfo, pidFile, wcRoot.getEnvironment());
                return null;
            }
        }

        return new FileLock(locker);
    }

    /**
     * Callers choose one of these shared handlers: the timeout handler always throws, and the kill
     * handler tries to end the daemon.
     */
    public static NamePair timeoutFailHandler = new TimeoutFailHandler();
    public static NamePair killDaemonHandler = new KillDaemonHandler();

    private FileLock(FileLocker locker) {
        this.locker = locker;
    }

    /**
     * Returns false and logs a message when the underlying lock could not be released.
     */
    public boolean release() {
        boolean result = locker.release();
        if (!result) {
            ErrorLog.getInstance().logInfo("Failed to release exclusive lock");
        }
        return result;
    }

}

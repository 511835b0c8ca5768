/*
 * Manages a pid file holding DaemonInfo. A writer publishes the info by writing a temporary file
 * in the same directory and renaming it over the pid file, and a reader polls until the file
 * appears and then re-reads it while its contents are invalid. A sibling .lock file, whose name is
 * derived from the pid file name, is passed to FileLocker for locking. Read failures are logged
 * and produce a DaemonInfo with -1 values instead of an exception.
 */
package org.tmatesoft.translator.process;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.translator.logging.ErrorLog;
import org.tmatesoft.translator.sync.CommandContext;
import org.tmatesoft.translator.util.ProductInfo;
import org.tmatesoft.translator.util.TranslatorException;

public class PidFile {

    private static final int POLL_DELAY_MS = 10;
    /**
     * waitForDaemonInfo stops polling for the file once this many milliseconds have passed since
     * the caller's start time, with POLL_DELAY_MS between checks.
     */
    private static final int TIMEOUT_MS = 1500;
    /**
     * Pause between re-reads while the daemon info is not yet valid; with two retries this adds
     * about one second at most.
     */
    private static final int RETRY_DELAY_MS = 500;

    private File file;

    public PidFile(File file) throws TranslatorException {
        try {
            // Canonicalized so the pid file, its directory and the derived lock file all rest on
            // one resolved path.
            this.file = file.getCanonicalFile();
        } catch (IOException e) {
            throw TranslatorException.createFromCause(e);
        }
    }

    public boolean isPidFileReadable() {
        return getFile().isFile() && getFile().canRead();
    }

    public void deletePidFile() {
        try {
            SVNFileUtil.deleteFile(getFile());
            ErrorLog.getInstance().logFormatted("Pid file '%s' deleted.", getFile());
        } catch (SVNException e) {
            ErrorLog.getInstance().logThrowable(e, "Failed to delete pid file '%s'.", getFile());
        }
    }

    /**
     * startTime is the caller's own clock reading, so time spent before this call counts against
     * the limit: a start 1000 ms ago leaves about 500 ms of polling. Cancellation is checked on
     * each pass, and an interrupted sleep is logged while polling goes on.
     */
    public DaemonInfo waitForDaemonInfo(long startTime, CommandContext context) throws TranslatorException {
        long currentTime = System.currentTimeMillis();
        while (!isPidFileReadable() && currentTime < startTime + TIMEOUT_MS) {
            context.checkCancelled();
            try {
                Thread.sleep(POLL_DELAY_MS);
            } catch (InterruptedException e) {
                ErrorLog.getInstance().logException(e);
            }
            currentTime = System.currentTimeMillis();
        }
        // The loop ends on either a readable file or the deadline, so this check tells a timeout
        // apart from success.
        if (!isPidFileReadable()) {
            throw TranslatorException
                    .createFormatted("Failed to launch background translation process: timeout waiting for pid file '%s'.", getFile());
        }
        DaemonInfo daemonInfo = readDaemonInfo();
        ErrorLog.getInstance().logFormatted("Daemon info %s from file '%s'", daemonInfo, getFile());
        // re-read a few times while the daemon info is incomplete
        int retryCount = 2;
        // Covers a file that exists but is not yet complete: at most two more reads, 500 ms apart;
        // if the info is still invalid after them, it is returned rather than thrown.
        while (!daemonInfo.isValid() && retryCount > 0) {
            context.checkCancelled();
            try {
                Thread.sleep(RETRY_DELAY_MS);
                daemonInfo = readDaemonInfo();
                ErrorLog.getInstance().logFormatted("Daemon info %s from file '%s'", daemonInfo, getFile());
            } catch (InterruptedException e) {
                ErrorLog.getInstance().logException(e);
            }
            retryCount--;
        }
        return daemonInfo;
    }

    /**
     * Writes the info to a temporary file in the pid file's directory, so the pid file is replaced
     * only once the content is complete. The result is what is read back from the pid file
     * afterwards, not the argument.
     */
    public DaemonInfo writeDaemonInfo(DaemonInfo daemonInfo, long timeLimit) throws TranslatorException {
        Writer writer = null;
        File temporaryPidFile = null;
        try {
            File directory = getDirectory();
            String fileNamePrefix = String.format("%s.", ProductInfo.getInstance().getReadableName());
            String fileNameSuffix = ".pid";
            // createTempFile puts a unique part between the product-name prefix and .pid, so
            // concurrent writers in one directory get different files.
            temporaryPidFile = File.createTempFile(fileNamePrefix, fileNameSuffix, directory);
            writer = createWriter(temporaryPidFile);
            daemonInfo.write(writer);
            ErrorLog.getInstance().logFormatted("'%s' was written into temporary file '%s'", daemonInfo, temporaryPidFile);
        } catch (IOException e) {
            ErrorLog.getInstance().logException(e);
            throw TranslatorException.createFromCause(e);
        } finally {
            closeQuietly(writer);
        }
        // The deadline is checked only after writing; when it is exceeded, the temporary file is
        // removed and the existing pid file is left unchanged.
        long currentTimeInMs = System.currentTimeMillis();
        if (currentTimeInMs > timeLimit) {
            // time limit exceeded
            temporaryPidFile.delete();
            throw TranslatorException
                    .createFormatted("Time limit to write pid file '%s' exceeded; current time: %s, time limit: %s",
                            getFile(), currentTimeInMs, timeLimit);
        } else {
            replacePidFile(temporaryPidFile);
            return readDaemonInfo();
        }
    }

    public DaemonInfo readDaemonInfo() {
        BufferedReader reader = null;
        // Holds -1 values and null fields; callers get exactly this when the file is missing or
        // cannot be opened.
        DaemonInfo daemonInfo = new DaemonInfo(-1, -1, null, null);
        if (!getFile().exists()) {
            ErrorLog.getInstance().logFormatted("Pid file does not exist: %s", getFile());
            return daemonInfo;
        }
        try {
            reader = createReader(getFile());
            daemonInfo.read(reader);
            return daemonInfo;
        } catch (IOException e) {
            ErrorLog.getInstance().logException(e);
            return daemonInfo;
        } finally {
            closeQuietly(reader);
        }
    }

    public FileLocker acquireLock() throws TranslatorException {
        return FileLocker.acquire(lockFileFor(file));
    }

    public FileLocker checkLock() {
        return FileLocker.tryAcquire(lockFileFor(file));
    }

    /**
     * Replaces only the last extension: daemon.pid gives daemon.lock, a.b.pid gives a.b.lock, and
     * a name without a dot gets .lock appended, so pid gives pid.lock.
     */
    public static File lockFileFor(File pidFile) {
        final File parentFile = pidFile.getParentFile();
        final String pidFileName = pidFile.getName();
        int extPos = pidFileName.lastIndexOf(".");
        String lockFileName;
        if(extPos<0)
          lockFileName = pidFileName + ".lock";
        else
          lockFileName = pidFileName.substring(0, extPos) + ".lock";
        return new File(parentFile, lockFileName);
    }

    private void replacePidFile(File temporaryPidFile) {
        // The old file is deleted before the rename, and a failed rename is only logged; the pid
        // file can then be absent, and readDaemonInfo returns the -1 default.
        deletePidFile();
        try {
            SVNFileUtil.rename(temporaryPidFile, getFile());
        } catch (SVNException e) {
            ErrorLog.getInstance().logException(e);
        }
        ErrorLog.getInstance().logFormatted("'%s' renamed to '%s'", temporaryPidFile, getFile());
    }

    private Writer createWriter(File temporaryPidFile) throws IOException {
        return new FileWriter(temporaryPidFile);
    }

    private BufferedReader createReader(File pidFile) throws FileNotFoundException {
        return new BufferedReader(new FileReader(pidFile));
    }

    private void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                ErrorLog.getInstance().logException(e);
            }
        }
    }

    public File getFile() {
        return file;
    }

    public File getDirectory() {
        return getFile().getParentFile();
    }
}

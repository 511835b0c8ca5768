/*
 * Guards a file with an exclusive operating-system lock taken through a RandomAccessFile channel,
 * creating the file first when it is absent. acquire blocks until the lock is granted and throws
 * on failure. tryAcquire instead returns null when the lock is held elsewhere, when it overlaps a
 * lock already held in this JVM, or when it cannot be obtained. A returned locker keeps accessFile
 * open so the lock stays alive, and release frees the lock and closes that file.
 */
package org.tmatesoft.translator.process;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;

import org.tmatesoft.translator.logging.ErrorLog;
import org.tmatesoft.translator.util.TranslatorException;

public class FileLocker {
    public static FileLocker acquire(File file) throws TranslatorException {
        final ErrorLog log = ErrorLog.getInstance();

        log.logFormatted("Obtaining file lock on '%s'.", file);

        FileLocker fileLocker = new FileLocker(file);
        try {
            fileLocker.lockFile();
        } catch (TranslatorException e) {
            log.logException(e);
            throw e;
        }

        log.logFormatted("Obtained file lock on '%s'", file);

        return fileLocker;
    }

    public static FileLocker tryAcquire(File file) {
        final ErrorLog log = ErrorLog.getInstance();

        log.logFormatted("Trying to obtain file lock on '%s'.", file);

        FileLocker fileLocker = new FileLocker(file);
        try {
            fileLocker.tryLockFile();

            // tryLockFile leaves lock null rather than throwing when another holder has the file,
            // so a null lock here means the attempt was refused.
            if (fileLocker.lock != null) {
                log.logFormatted("Succeeded attempt to obtain file lock on '%s'", file);
                return fileLocker;
            }

            log.logFormatted("Failed attempt to obtain file lock on '%s'", file);
            return null;
        } catch (TranslatorException e) {
            log.logException(e);
            return null;
        }
    }

    private final File file;
    private RandomAccessFile accessFile;
    private FileLock lock;

    private FileLocker(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }

    private void createFileIfAbsent() throws IOException {
        if (file.createNewFile()) {
            ErrorLog.getInstance().logFormatted("Created new file '%s'", file);
        }
    }

    /**
     * Catches Throwable so that any failure, a null lock included, closes the opened file and
     * resets both fields before it is rethrown wrapped.
     */
    private void lockFile() throws TranslatorException {
        try {
            createFileIfAbsent();

            accessFile = new RandomAccessFile(file, "rw");
            lock = accessFile.getChannel().lock();

            if (lock == null) {
                throw TranslatorException.createFormatted("Null lock on file '%s'", file);
            }
        } catch (Throwable e) {
            closeFile();
            lock = null;
            accessFile = null;
            throw TranslatorException.wrap(e, "Failed to lock file '%s'.", file);
        }
    }

    private void tryLockFile() throws TranslatorException {
        try {
            createFileIfAbsent();

            accessFile = new RandomAccessFile(file, "rw");
            final FileChannel channel = accessFile.getChannel();

            try {
                lock = channel.tryLock();
            } catch (OverlappingFileLockException e) {
                ErrorLog.getInstance().logThrowable(e, "Overlapping file lock on attempt to lock file '%s'", file);
                lock = null;
            }
        } catch (IOException e) {
            closeFile();
            lock = null;
            accessFile = null;

            throw TranslatorException.wrap(e, "Failed attempt to lock file '%s'.", file);
        } finally {
            // Runs on every exit path, so a refused attempt leaves no open handle. On the
            // IOException path accessFile is already null, and this close does nothing.
            if (lock == null) {
                closeFile();
                accessFile = null;
            }
        }
    }

    /**
     * Returns false only when releasing a valid lock throws. The file is closed in every case,
     * which also drops any lock still tied to its channel.
     */
    public boolean release() {
        boolean success = true;

        final ErrorLog log = ErrorLog.getInstance();

        log.logFormatted("Trying to release file lock on '%s'.", file);

        if (lock != null && lock.isValid()) {
            try {
                lock.release();

                log.logFormatted("Released file lock on '%s'", file);
            } catch (IOException e) {
                success = false;
                log.logThrowable(e, "Can not release invalid file lock on '%s': %s", file, e.getMessage());
            }
        } else {
            log.logFormatted("Can not release invalid file lock on '%s'", file);
        }

        closeFile();

        accessFile = null;

        return success;
    }

    /**
     * Close failures are logged and swallowed, so release and the error paths never throw from
     * here.
     */
    private void closeFile() {
        if (accessFile != null) {
            try {
                accessFile.close();

                ErrorLog.getInstance().logFormatted("Closed random access file '%s'", file);
            } catch (IOException e) {
                ErrorLog.getInstance().logThrowable(e, "Failed to close random access file '%s'", file);
            }
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append("FileLock");
        sb.append("[file=").append(file);
        sb.append(", info=").append(lock);
        sb.append(']');

        return sb.toString();
    }
}

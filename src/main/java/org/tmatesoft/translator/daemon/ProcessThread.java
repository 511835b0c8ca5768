/*
 * When given a non-null DaemonInfo, deletes the owning daemon's pid file while holding that file's
 * lock; with a null one it does nothing.
 */
package org.tmatesoft.translator.daemon;

import org.tmatesoft.translator.process.DaemonInfo;
import org.tmatesoft.translator.process.FileLocker;
import org.tmatesoft.translator.util.TranslatorException;

final class ProcessThread extends Thread {

    private DaemonInfo process;
    final Daemon owner;

    public ProcessThread(Daemon parent, DaemonInfo process) {
        super();
        owner = parent;
        this.process = process;
    }

    private DaemonInfo getProcess() {
        return process;
    }

    @Override
    public void run() {
        if (getProcess() == null) {
            return;
        }

        FileLocker locker = null;
        try {
            // A TranslatorException from taking the lock or deleting the file is swallowed; a lock
            // that was taken is released in the finally block either way.
            locker = owner.getPidFile().acquireLock();
            owner.deletePidFile();
        } catch (TranslatorException e) {
            // ignore
        } finally {
            if (locker != null) {
                locker.release();
            }
        }
    }
}

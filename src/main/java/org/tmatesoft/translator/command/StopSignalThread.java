/*
 * Thread that marks itself started as soon as it runs and then blocks until requestStop is called.
 * CancellableCommandContext treats a started instance as a cancelled operation.
 */
package org.tmatesoft.translator.command;

import java.util.concurrent.atomic.AtomicBoolean;

import org.tmatesoft.translator.logging.ErrorLog;

public class StopSignalThread extends Thread {

    private final AtomicBoolean started;
    private boolean stopRequested;

    public StopSignalThread() {
        started = new AtomicBoolean(false);
        stopRequested = false;
    }

    public boolean isStarted() {
        return started.get();
    }

    public synchronized void requestStop() {
        stopRequested = true;
        notifyAll();
    }

    @Override
    public void run() {
        // Set before taking the lock, so isStarted reports true even while requestStop holds the
        // monitor.
        started.set(true);
        synchronized (this) {
            while (!stopRequested) {
                try {
                    // An interrupt is logged and the loop waits again, so only requestStop ends
                    // the thread.
                    wait();
                } catch (InterruptedException ex) {
                    ErrorLog.getInstance().logException(ex);
                }
            }
        }
    }
}

/*
 * Runs a task off the request thread and logs anything it throws. Whether it succeeds or fails, it
 * then decrements the daemon's running-command count, logs what remains and requests shutdown with
 * false.
 */
package org.tmatesoft.translator.daemon;

import org.tmatesoft.translator.logging.ErrorLog;

class AsyncTaskRunnable implements Runnable {

    final Runnable task;
    final Daemon daemon;

    AsyncTaskRunnable(Daemon daemon, Runnable task) {
        this.daemon = daemon;
        this.task = task;
    }

    @Override
    public void run() {
        try {
            task.run();
        } catch (Throwable e) {
            ErrorLog.getInstance().logException(e);
        } finally {
            final int commands = daemon.runningCommands.decrementAndGet();
            ErrorLog.getInstance().logFormatted("Async command completed, commands remains: %s.", commands);
            daemon.requestShutdown(false);
        }
    }
}

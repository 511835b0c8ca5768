/*
 * Runs one repository's synchronization on its own daemon thread, fed by a CommandQueue. Callers
 * on other threads queue translation or sync tasks and then poll for completion. While polling,
 * they pass the events the task sends through a per-call queue to the caller's
 * TranslationListener, so listener callbacks run on the caller's thread. When nothing arrives
 * within the poll interval, the thread queues a periodic sync, and it checks the license after
 * every poll. start() returns only after run() has begun.
 */
package org.tmatesoft.translator.daemon;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.tmatesoft.translator.logging.ErrorLog;
import app.errors.CommitException;
import org.tmatesoft.translator.install.RepositorySynchronizer;
import org.tmatesoft.translator.util.FormattedException;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * {@code SyncThread} is a {@link Runnable} running in separate thread
 * performing synchronization via {@link CommandQueue} and {@link TransactionFinishTask}.
 *
 */
public class SyncThread extends Thread implements SyncWorker {
    // lock ensures that caller will wait until the new thread is known
    private final Object lock = new Object();

    // set to true once the thread has started running
    private boolean started;

    /**
     * Owner daemon, used here only for the license check in run().
     */
    private final Daemon context;
    final RepositorySynchronizer repository;

    /**
     * Shared between callers, which enqueue and await tasks, and this thread, which polls and runs
     * them.
     */
    private final CommandQueue queue;

    /**
     * The thread is named after the repository's absolute base directory; as a daemon thread it
     * does not keep the JVM running.
     */
    public SyncThread(Daemon context, RepositorySynchronizer repository) {
        super(repository.getBaseDir().getAbsolutePath());
        setDaemon(true);
        this.context = context;
        this.repository = repository;
        this.queue = new CommandQueue();
    }

    /**
     * An out-of-date commit anywhere in the failure's cause chain queues a sync and tells the user
     * to rebase; any other failure is wrapped and rethrown.
     */
    public void push(DaemonContext context, List refNames) throws TranslatorException {
        Throwable failure = pushAndWait(context, refNames).getFailure();
        if (failure != null) {
            if (isOutOfDate(failure)) {
                ErrorLog.getInstance().logException(failure);
                enqueueSync();

                final String message =
                        "Failed to push some refs to Subversion repository because they are out of date.\n" +
                        "Run\n $ git pull --rebase\nand try again.\n";

                throw new FormattedException(message);
            } else {
                throw TranslatorException.wrap(failure, "Failed to push some refs to Subversion repository.");
            }
        }
    }

    /**
     * Each call gets its own event queue, so events from this task go only to this caller. It
     * polls every 1000 ms, delivering events between polls, then drains once more for events sent
     * after the last poll.
     */
    private ErrorAwareFuture pushAndWait(DaemonContext context, List refNames) throws TranslatorException {
        BlockingQueue<SyncEvent> eventQueue = new LinkedBlockingQueue<SyncEvent>();

        ErrorAwareFuture task = new ErrorAwareFuture(new TranslationTask(this, refNames, eventQueue));

        queue.enqueue(task);

        try {
            // wait until completed
            final long pollTimeout = 1000;
            while (!queue.awaitCompletion(task, pollTimeout)) {
                drainQueue(context, eventQueue);
            }
        } catch (InterruptedException e) {
            throw TranslatorException.createFromCause(e);
        }

        // dispatch events left in the queue
        drainQueue(context, eventQueue);

        return task;
    }

    /**
     * The poll timeout is the repository's latest revision value times 1000; a value of 5 gives
     * 5000 ms.
     */
    private long getSyncIntervalMillis() {
        return repository.getLatestRevision() * 1000L; // in milliseconds
    }

    /**
     * Empties the queue as far as it holds events when checked; later events wait for the next
     * call.
     */
    private void drainQueue(DaemonContext context, BlockingQueue<SyncEvent> eventQueue) {
        while (eventQueue.size() > 0) {
            SyncEvent event = eventQueue.remove();
            if (event != null) {
                dispatchEvent(context, event);
            }
        }
    }

    /**
     * Repository events go to onSource, start and finish events to their callbacks, and any other
     * type is ignored.
     */
    private void dispatchEvent(DaemonContext context, SyncEvent event) {
        TranslationListener translationListener = context.getSettings();
        if (event.type == DaemonEvent.REPOSITORY_EVENT) {
            translationListener.onSource(event.repositoryEvent);
        } else {
            switch (event.type) {
                case TRANSLATION_STARTED:
                    translationListener.onStarted(event.direction);
                    break;
                case TRANSLATION_FINISHED:
                    translationListener.onFinished(event.direction);
                    break;
            }
        }
    }

    public void close() {
        // empty
    }

    public void onMessage(DaemonContext context, String message) {
        // empty
    }

    /**
     * Returns at once if the queue already holds a ready task, so a waiting caller does not pile a
     * second sync onto it. Otherwise it runs a task with no refs, waits and rethrows any failure.
     */
    public void sync(DaemonContext context) throws TranslatorException {
        if (queue.containsReadyTask()) {
            return;
        }

        Throwable error = pushAndWait(context, Collections.emptyList()).getFailure();
        if (error != null) {
            throw TranslatorException.createFromCause(error);
        }
    }

    public void scheduleSync(DaemonContext context) throws TranslatorException {
        enqueueSync();
    }

    /**
     * Blocks the caller until run() has set started, so the thread is known to be running once
     * start() returns.
     */
    @Override
    public void start() {
        super.start();
        awaitStart();
    }

    public boolean isIdle() {
        return queue.isIdle();
    }

    /**
     * The loop never exits. Every Throwable is logged and swallowed, so one failing task or
     * license check does not end the thread.
     */
    @Override
    public void run() {
        synchronized (this) {
            markStarted();
        }

        while (true) {
            try {
                // A null result means no task ran within the poll timeout.
                if (queue.pollAndRun(getSyncIntervalMillis()) == null) {
                    ErrorLog.getInstance().logInfo("No pending tasks in the sync queue, running periodical tasks");
                    runPeriodicTasks();
                }

                context.checkLicense();
            } catch (Throwable th) {
                ErrorLog.getInstance().logException(th);
            }
        }
    }

    private void runPeriodicTasks() throws TranslatorException {
        enqueueSync();
    }

    /**
     * Enqueues a sync task.
     */
    private void enqueueSync() throws TranslatorException {
        queue.enqueue(new ErrorAwareFuture(new TransactionFinishTask(this)));
    }

    /**
     * Loops on started so an early or spurious wakeup keeps waiting; an interrupt is logged and
     * the wait goes on.
     */
    private void awaitStart() {
        synchronized (lock) {
            while (!started) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    ErrorLog.getInstance().logException(e);
                }
            }
        }
    }

    /**
     * True when the cause chain holds a commit refused because the pushed refs are out of date.
     */
    private static boolean isOutOfDate(Throwable failure) {
        // Walks the whole cause chain, so a wrapped CommitException is still found.
        for (Throwable cause = failure; cause != null; cause = cause.getCause()) {
            if (cause instanceof CommitException && ((CommitException) cause).causedByOutOfDateWorkingCopy()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Guarded by the started check so the flag is set and the waiter notified only once.
     */
    private void markStarted() {
        synchronized (lock) {
            if (!started) {
                started = true;
                lock.notify();
            }
        }
    }
}

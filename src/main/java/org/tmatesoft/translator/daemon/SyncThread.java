package org.tmatesoft.translator.daemon;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.tmatesoft.translator.log.ErrorLog;
import org.tmatesoft.translator.sync.repository.SyncRepository;
import org.tmatesoft.translator.util.OutOfDateException;
import org.tmatesoft.translator.util.TranslatorException;
import org.tmatesoft.translator.util.TranslatorWarningException;

/**
 * {@code SyncThread} is a {@link Runnable} running in separate thread
 * performing synchronization via {@link SyncQueue} and {@link SyncJob}.
 *
 */
public class SyncThread extends Thread implements SyncWorker {
    // lock ensures that caller will wait until the new thread is known
    private final Object lock = new Object();

    // set to true once the thread has started running
    private boolean started;

    private final SyncContext context;
    final SyncRepository repository;

    private final SyncQueue queue;

    public SyncThread(SyncContext context, SyncRepository repository) {
        // The thread is named after the repository directory; as a daemon thread it does not keep
        // the JVM alive.
        super(repository.getDirectory().getAbsolutePath());
        setDaemon(true);
        this.context = context;
        this.repository = repository;
        this.queue = new SyncQueue();
    }

    /**
     * Blocks until the push job ends. An out-of-date failure queues a sync so the client can pull
     * the latest state, then reports a warning.
     */
    public void push(RequestContext context, List refNames) throws TranslatorException {
        Throwable failure = pushAndWait(context, refNames).getFailure();
        if (failure != null) {
            if (failure instanceof OutOfDateException) {
                ErrorLog.get().log(failure);
                enqueueSync();

                final String message =
                        "Failed to push some refs to Subversion repository because they are out of date.\n" +
                        "Run\n $ git pull --rebase\nand try again.\n";

                throw new TranslatorWarningException(message);
            } else {
                throw TranslatorException.wrapWithMessage(failure, "Failed to push some refs to Subversion repository.");
            }
        }
    }

    private SyncTask pushAndWait(RequestContext context, List refNames) throws TranslatorException {
        BlockingQueue<SyncEvent> eventQueue = new LinkedBlockingQueue<SyncEvent>();

        SyncTask task = new SyncTask(new PushJob(this, refNames, eventQueue));

        queue.enqueue(task);

        try {
            // wait until completed
            final long pollTimeout = 1000;
            // Polls once a second so events from the job reach the client while it runs, not only
            // at the end.
            while (!queue.awaitCompletion(task, pollTimeout)) {
                drainQueue(context, eventQueue);
            }
        } catch (InterruptedException e) {
            throw TranslatorException.wrap(e);
        }

        // dispatch events left in the queue
        drainQueue(context, eventQueue);

        return task;
    }

    private long getSyncIntervalMillis() {
        return repository.getSyncInterval() * 1000L; // in milliseconds
    }

    private void drainQueue(RequestContext context, BlockingQueue<SyncEvent> eventQueue) {
        while (eventQueue.size() > 0) {
            SyncEvent event = eventQueue.remove();
            if (event != null) {
                dispatchEvent(context, event);
            }
        }
    }

    private void dispatchEvent(RequestContext context, SyncEvent event) {
        TranslationListener translationListener = context.getTranslationListener();
        if (event.type == SyncEventType.REPOSITORY_EVENT) {
            translationListener.onRepositoryEvent(event.repositoryEvent);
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

    public void onMessage(RequestContext context, String message) {
        // empty
    }

    /**
     * When the queue is already busy the call returns at once, since the running or queued work
     * will sync anyway.
     */
    public void sync(RequestContext context) throws TranslatorException {
        if (queue.isBusy()) {
            return;
        }

        // A push with no refs only syncs.
        Throwable error = pushAndWait(context, Collections.emptyList()).getFailure();
        if (error != null) {
            throw TranslatorException.wrap(error);
        }
    }

    public void scheduleSync(RequestContext context) throws TranslatorException {
        enqueueSync();
    }

    @Override
    public void start() {
        super.start();
        // Blocks until run() has begun, so callers never see a worker that has not started.
        awaitStart();
    }

    public boolean isIdle() {
        return queue.isEmpty();
    }

    @Override
    public void run() {
        synchronized (this) {
            markStarted();
        }

        while (true) {
            try {
                // When no task arrives within the sync interval, a periodic sync is queued.
                if (queue.poll(getSyncIntervalMillis()) == null) {
                    ErrorLog.get().debug("No pending tasks in the sync queue, running periodical tasks");
                    runPeriodicTasks();
                }

                // Errors are logged and the loop continues, so one failed task never stops the
                // worker thread.
                context.onTaskCompleted();
            } catch (Throwable th) {
                ErrorLog.get().log(th);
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
        queue.enqueue(new SyncTask(new SyncJob(this)));
    }

    private void awaitStart() {
        synchronized (lock) {
            while (!started) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    ErrorLog.get().log(e);
                }
            }
        }
    }

    private void markStarted() {
        synchronized (lock) {
            if (!started) {
                started = true;
                lock.notify();
            }
        }
    }
}

package org.tmatesoft.translator.daemon;

import java.util.List;

import org.tmatesoft.translator.util.TranslatorException;

/**
 * {@code SyncWorker} defines interface for daemon mode sync workers.
 * 
 * Sync workers are daemon domain entities encapsulating logic for
 * pushing changes from Git repository to Subversion repository
 * and triggering sync operations.
 *
 */
public interface SyncWorker {

    /**
     * Pushes the given refs to Subversion and returns only once the push has completed or failed.
     */
    void push(DaemonContext context, List refs) throws TranslatorException;

    void close();

    void onMessage(DaemonContext context, String message) throws TranslatorException;
    void sync(DaemonContext context) throws TranslatorException;
    /**
     * Queues a sync and returns without waiting for it to run.
     */
    void scheduleSync(DaemonContext context) throws TranslatorException;
    void start();
    
    /**
     * True when the worker has no queued work.
     */
    boolean isIdle();

}

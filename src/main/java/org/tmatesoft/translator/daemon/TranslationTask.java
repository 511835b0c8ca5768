/*
 * Runs one synchronization round on a SyncThread's repository and reports progress as SyncEvents
 * on a shared queue. It first fetches and starts all in the SVN-to-Git direction. Only when
 * pending changes were supplied does it then add their locations and push them in the Git-to-SVN
 * direction. Started and finished events bracket each phase.
 */
package org.tmatesoft.translator.daemon;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;

import org.tmatesoft.translator.sync.ConversionDirection;
import org.tmatesoft.translator.util.TranslatorException;

class TranslationTask implements Callable {

    private final List pendingChanges;

    /**
     * BlockingQueue.add throws IllegalStateException when a capacity-bounded queue is full; it
     * does not wait.
     */
    final BlockingQueue eventQueue;
    final SyncThread translator;

    TranslationTask(SyncThread translator, List changes, BlockingQueue eventQueue) {
        this.translator = translator;
        this.pendingChanges = changes;

        this.eventQueue = eventQueue;
    }

    public Void call() throws TranslatorException {
        // A single listener, given this task so it can reach the queue and translator, serves both
        // fetch and push.
        RepositoryEventListener listener = new RepositoryEventListener(this);

        eventQueue.add(SyncEvent.ofType(DaemonEvent.TRANSLATION_STARTED, ConversionDirection.SVN_TO_GIT));
        translator.repository.fetch(listener);
        translator.repository.startAll();
        // This finished event is added only if fetch and startAll return normally; an exception
        // leaves the task before it, and before the push phase.
        eventQueue.add(SyncEvent.ofType(DaemonEvent.TRANSLATION_FINISHED, ConversionDirection.SVN_TO_GIT));

        // An empty change list skips the Git-to-SVN phase entirely, including its events.
        if (pendingChanges.size() > 0) {
            eventQueue.add(SyncEvent.ofType(DaemonEvent.TRANSLATION_STARTED, ConversionDirection.GIT_TO_SVN));
            translator.repository.addLocations(pendingChanges);
            translator.repository.push(listener, pendingChanges);
            eventQueue.add(SyncEvent.ofType(DaemonEvent.TRANSLATION_FINISHED, ConversionDirection.GIT_TO_SVN));
        }

        return null;
    }

}

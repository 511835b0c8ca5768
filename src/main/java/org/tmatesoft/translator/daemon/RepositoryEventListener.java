/*
 * Forwards each translated source event into a translation task's event queue as a
 * REPOSITORY_EVENT; revision callbacks are ignored.
 */
package org.tmatesoft.translator.daemon;

import org.tmatesoft.translator.sync.MetadataEvent;
import org.tmatesoft.translator.sync.RevisionListener;

class RepositoryEventListener implements RevisionListener {

    final TranslationTask buffer;

    RepositoryEventListener(TranslationTask buffer) {
        this.buffer = buffer;
    }

    @Override
    public void onRevision(long revision) {
        // do nothing
    }

    @Override
    public void onSource(MetadataEvent event) {
        // ofRepositoryEvent takes the direction from the event itself.
        buffer.eventQueue.add(SyncEvent.ofRepositoryEvent(event));
    }

}

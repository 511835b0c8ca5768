/*
 * Holds one daemon event: its type, the translation direction and, for repository events only, the
 * source metadata event.
 */
package org.tmatesoft.translator.daemon;

import org.tmatesoft.translator.sync.ConversionDirection;
import org.tmatesoft.translator.sync.MetadataEvent;

class SyncEvent {

    public static SyncEvent ofRepositoryEvent(MetadataEvent repositoryEvent) {
        // The direction comes from the event's getTranslator value.
        return new SyncEvent(DaemonEvent.REPOSITORY_EVENT, repositoryEvent.getTranslator(), repositoryEvent);
    }

    public static SyncEvent ofType(DaemonEvent type, ConversionDirection direction) {
        // Events that are not repository events carry no metadata event, so repositoryEvent is
        // null.
        return new SyncEvent(type, direction, null);
    }

    public SyncEvent(DaemonEvent type, ConversionDirection direction, MetadataEvent repositoryEvent) {
        this.type = type;
        this.direction = direction;
        this.repositoryEvent = repositoryEvent;
    }

    final DaemonEvent type;
    final ConversionDirection direction;
    final MetadataEvent repositoryEvent;

}

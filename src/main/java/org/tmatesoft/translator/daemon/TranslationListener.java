package org.tmatesoft.translator.daemon;

import org.tmatesoft.translator.sync.ConversionDirection;
import org.tmatesoft.translator.sync.RevisionListener;

/**
 * {@code TranslationListener} defines a listener that can be passed to {@link DaemonContext}
 * to be notified when the sync workers start and finish translations.
 */
public interface TranslationListener extends RevisionListener {
    
    /**
     * Shared no-op listener, so callers that were given no listener can still notify one without
     * checking for null.
     */
    public static final TranslationListener EMPTY_LISTENER = new NoOpSyncListener();

    /**
     * Called with the direction of a translation when a worker begins it; paired with onFinished
     * for the same direction.
     */
    void onStarted(ConversionDirection direction);
    void onFinished(ConversionDirection direction);

}

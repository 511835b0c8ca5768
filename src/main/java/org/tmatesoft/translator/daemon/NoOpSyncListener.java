/*
 * Implements each translation listener callback as a no-op, so translation can run with a listener
 * that reports nothing.
 */
package org.tmatesoft.translator.daemon;

import org.tmatesoft.translator.sync.ConversionDirection;
import org.tmatesoft.translator.sync.MetadataEvent;

final class NoOpSyncListener implements TranslationListener {

    @Override
    public void onStarted(ConversionDirection direction) {
        // ignore
    }

    @Override
    public void onFinished(ConversionDirection direction) {
        // ignore
    }

    @Override
    public void onRevision(long revision) {
        // ignore
    }

    @Override
    public void onSource(MetadataEvent event) {
        // ignore
    }


}

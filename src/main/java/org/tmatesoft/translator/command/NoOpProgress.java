/*
 * Progress listener that ignores every event, for callers that need a listener but report nothing.
 */
package org.tmatesoft.translator.command;

import org.tmatesoft.translator.sync.FileSource;

/**
 * Backs ProgressListener2.NO_OP_PROGRESS. Every callback does nothing.
 */
final class NoOpProgress implements ProgressListener2 {

    public void onEmpty() {
    }

    public void onBegin() {
    }

    public void onUpdated(FileSource location) {
    }

    public void onSkipped(FileSource location) {
    }

    public void onFinish() {
    }

    public void onSkip() {
    }

    public void onCancel() {
    }
}

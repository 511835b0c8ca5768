package org.tmatesoft.translator.command;

import org.tmatesoft.translator.sync.FileSource;

public interface ProgressListener2 {

    /**
     * Shared instance for callers that need no progress reporting.
     */
    ProgressListener2 NO_OP_PROGRESS = new NoOpProgress();

    void onBegin();

    void onEnd();

    void onItem(FileSource source);

    void onItemDone(FileSource source);

    void onPause();

    void onResume();

    void onSkip();

    void onCancel();

    void onComplete();
}

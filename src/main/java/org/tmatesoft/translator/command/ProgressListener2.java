package org.tmatesoft.translator.command;

import org.tmatesoft.translator.sync.FileSource;

/**
 * Reports the removal of the mirror from each Git repository (onBegin, then onUpdated or onSkipped
 * per repository, then onFinish; onEmpty instead when there is no configuration) and from the
 * Subversion repository (onSkip when something was removed, onCancel when nothing was left).
 */
public interface ProgressListener2 {

    /**
     * Shared instance for callers that need no progress reporting.
     */
    ProgressListener2 NO_OP_PROGRESS = new NoOpProgress();

    void onEmpty();

    void onBegin();

    void onUpdated(FileSource location);

    void onSkipped(FileSource location);

    void onFinish();

    void onSkip();

    void onCancel();
}

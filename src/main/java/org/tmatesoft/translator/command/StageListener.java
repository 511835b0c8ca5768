package org.tmatesoft.translator.command;

import org.tmatesoft.translator.util.TranslatorException;

/**
 * Stage-level progress callbacks. stage identifies the stage and progress is a long counter. EMPTY
 * ignores all events.
 */
public interface StageListener {

    public static final StageListener EMPTY = new NullStageListener();

    public void begin();

    public void onStageStart(int stage);

    public void onStageEnd(int stage);

    public void onStageProgress(int stage, long progress);

    public void onStageFailed(int stage, TranslatorException cause);

    public void onStageSkipped(int stage);

    public void onStageDone(int stage);

    public void onStageRetry(int stage);

    public void onStageCancelled(int stage);

    public void finish();
}

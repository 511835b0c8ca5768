package org.tmatesoft.translator.suggest;

import org.tmatesoft.translator.hint.HintType;
import org.tmatesoft.translator.hint.HintValue;

/**
 * Time hint value structure.
 */
class TimeValue implements HintValue {

    /**
     * Commit time, which DateHintProvider treats as seconds.
     */
    private final long time;

    TimeValue(long time) {
        this.time = time;
    }

    public long getTime() {
        return time;
    }

    public HintType getType() {
        return HintType.TIME;
    }

}

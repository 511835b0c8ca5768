/*
 * Wraps one commit time, in the units NodeInfo.getCommitTime returns, as a TIME source;
 * DateHintProvider casts sources back to it to read that time.
 */
package org.tmatesoft.translator.suggest;

import org.tmatesoft.translator.commitgraph.ResultSource;
import org.tmatesoft.translator.commitgraph.SourceKind;


/**
 * Time hint value structure.
 */
class TimeValue implements ResultSource {

    private final long time;

    TimeValue(long time) {
        this.time = time;
    }

    public long getTime() {
        return time;
    }

    public SourceKind getResult() {
        return SourceKind.TIME;
    }

}

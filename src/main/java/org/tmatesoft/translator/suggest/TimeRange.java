/*
 * Holds the start and end of a time range in seconds, with -1 meaning unset. The setters ignore
 * zero and negative values, so setStart(0) leaves the start at -1. A value that is set can only be
 * replaced by another positive one.
 */
package org.tmatesoft.translator.suggest;

import org.tmatesoft.translator.commitgraph.BranchKeyProvider;
import org.tmatesoft.translator.commitgraph.SourceKind;


class TimeRange implements BranchKeyProvider {

    private long start;
    private long end;

    public TimeRange() {
        start = -1;
        end = -1;
    }

    public long getStart() {
        return start;
    }

    public void setStart(long start) {
        if (start > 0) {
            this.start = start;
        }
    }

    public long getEnd() {
        return end;
    }

    public void setEnd(long end) {
        if (end > 0) {
            this.end = end;
        }
    }

    public SourceKind getKey() {
        return SourceKind.TIME;
    }

}

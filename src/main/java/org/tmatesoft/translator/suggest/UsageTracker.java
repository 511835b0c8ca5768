package org.tmatesoft.translator.suggest;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.tmatesoft.translator.hint.HintState;
import org.tmatesoft.translator.hint.HintType;

/**
 * Tracks how often hints of one type were seen, overall and per distinct hint; the per-hint map is
 * created lazily on the first non-null hint.
 */
public class UsageTracker implements HintState {

    private final HintType type;

    private int count;
    private Map counts;

    protected UsageTracker(HintType type) {
        this.type = type;
        this.count = 0;
        this.counts = null;
    }

    public HintType getType() {
        return type;
    }

    public int getCount() {
        return count;
    }

    private Map ensureCounts() {
        if (counts == null) {
            counts = new HashMap();
        }
        return counts;
    }

    public Map getCounts() {
        // Callers always get a read-only view, empty until a non-null hint has been recorded.
        if (counts == null) {
            return Collections.emptyMap();
        }
        return Collections.unmodifiableMap(counts);
    }

    public void record(CommitHint hint) {
        // The total counts every call, including null hints, so it can exceed the sum of the
        // per-hint counts.
        count++;

        if (hint == null) {
            return;
        }

        Integer candidateCount = (Integer)ensureCounts().get(hint);
        if (candidateCount == null) {
            candidateCount = 0;
        }

        candidateCount = candidateCount + 1;
        ensureCounts().put(hint, candidateCount);
    }

    /**
     * Counts an occurrence without any hint attached, the same as record(null).
     */
    public void touch() {
        count++;
    }

}

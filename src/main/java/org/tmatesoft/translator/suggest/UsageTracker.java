/*
 * Counts how many hints were recorded for one source kind and how often each distinct hint
 * occurred. record and touch both raise the total, but only a non-null hint enters the lazily
 * created map, keyed by the hint's equals and hashCode. For example, record(a), record(a),
 * record(null) leaves count 3 and counts {a=2}.
 */
package org.tmatesoft.translator.suggest;

import org.tmatesoft.translator.commitgraph.BranchKeyProvider;
import org.tmatesoft.translator.commitgraph.SourceKind;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;


public class UsageTracker implements BranchKeyProvider {

    private final SourceKind type;

    private int count;
    private Map counts;

    protected UsageTracker(SourceKind type) {
        this.type = type;
        this.count = 0;
        this.counts = null;
    }

    public SourceKind getKey() {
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
        if (counts == null) {
            // Before the first non-null record the map does not exist, so an empty immutable map
            // is returned; after that, callers get an unmodifiable view.
            return Collections.emptyMap();
        }
        return Collections.unmodifiableMap(counts);
    }

    public void record(LinkSource hint) {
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

    public void touch() {
        count++;
    }

}

package org.tmatesoft.translator.suggest;

import org.tmatesoft.translator.commitgraph.ResultSource;


/**
 * Value object pairing a hint value with a count.
 */
public class HintPair {

    private final ResultSource hint;
    private final int count;

    /**
     * Pairs a hint value with a count; DateHintProvider starts a range only when the count is 1.
     */
    public HintPair(ResultSource hint, int count) {
        this.hint = hint;
        this.count = count;
    }

    public ResultSource getHint() {
        return hint;
    }

    public int getCount() {
        return count;
    }

}

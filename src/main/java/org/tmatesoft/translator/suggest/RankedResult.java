package org.tmatesoft.translator.suggest;

import java.util.List;

import org.tmatesoft.translator.hint.HintOutput;

/**
 * A ranked hint output.
 */
public class RankedResult {

    /**
     * Holds an output together with hints that may have been rescaled and its level; the hint list
     * is stored as given.
     */
    private final HintOutput source;
    private final List hints;
    private final Relevance level;

    RankedResult(HintOutput source, List hints, Relevance level) {
        this.source = source;
        this.hints = hints;
        this.level = level;
    }

    public HintOutput getSource() {
        return source;
    }

    public List getHints() {
        return hints;
    }

    public Relevance getLevel() {
        return level;
    }

}

/*
 * Carries one commit path together with its ranked branch candidates and its level, as built by
 * HintRanker; all three are kept exactly as passed in and exposed through getters.
 */
package org.tmatesoft.translator.suggest;

import org.tmatesoft.translator.commitgraph.CommitPath;

import java.util.List;


/**
 * A ranked hint output.
 */
public class RankedResult {

    private final CommitPath source;
    private final List hints;
    private final ShelfLevel level;

    RankedResult(CommitPath source, List hints, ShelfLevel level) {
        this.source = source;
        this.hints = hints;
        this.level = level;
    }

    public CommitPath getSource() {
        return source;
    }

    public List getHints() {
        return hints;
    }

    public ShelfLevel getLevel() {
        return level;
    }

}

package org.tmatesoft.translator.suggest;

import java.util.Set;

import org.tmatesoft.translator.commitgraph.ResultSource;

/**
 * Immutable record of the step that ends a path at a commit: the source found there (which may be
 * null), the paths reaching the commit, whether the commit is pushed, the commit's position on the
 * path and its parent count.
 */
public class TerminalStep {

    private final ResultSource source;
    private final Set intoSet;
    /**
     * Holds whether the commit is pushed; isTerminal reads it.
     */
    private final boolean terminal;
    private final int offset;
    private final int linkCount;

    /**
     * The set is stored as given, not copied, so the record stays unchanged only while its owner
     * leaves the set alone.
     */
    public TerminalStep(ResultSource source, Set intoSet, boolean terminal, int offset, int linkCount) {
        this.source = source;
        this.intoSet = intoSet;
        this.terminal = terminal;
        this.offset = offset;
        this.linkCount = linkCount;
    }

    public ResultSource getSource() {
        return source;
    }

    public Set getIntoSet() {
        return intoSet;
    }

    public boolean isTerminal() {
        return terminal;
    }

    public int getLinkCount() {
        return linkCount;
    }

}

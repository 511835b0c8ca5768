/*
 * Immutable carrier for one walk step, holding merged and into sets, an optional result source,
 * and branch and link counts, with the sets kept by reference. AbstractHistoryProcessor ignores
 * steps with more than one into element or more than one link. MergeMessageProcessor uses only
 * steps with more than one link.
 */
package org.tmatesoft.translator.suggest;

import java.util.Set;

import org.tmatesoft.translator.commitgraph.ResultSource;

public class ProcessingStep {

    private final Set mergedSet;
    private final Set intoSet;
    private final ResultSource source;
    private final int branchCount;
    private final int linkCount;

    public ProcessingStep(Set mergedSet, Set intoSet, ResultSource source, int branchCount, int linkCount) {
        this.mergedSet = mergedSet;
        this.intoSet = intoSet;
        this.source = source;
        this.branchCount = branchCount;
        this.linkCount = linkCount;
    }

    public Set getMergedSet() {
        return mergedSet;
    }

    public Set getIntoSet() {
        return intoSet;
    }

    public ResultSource getSource() {
        return source;
    }

    public int getBranchCount() {
        return branchCount;
    }

    public int getLinkCount() {
        return linkCount;
    }

}

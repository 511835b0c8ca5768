/*
 * Accepts a TailNode only when the selector's evaluator accepts it and isRemovable does not report
 * its primary branch as removable for that node.
 */
package org.tmatesoft.translator.b.selection;

import org.tmatesoft.translator.commitgraph.GraphQuery;
import org.tmatesoft.translator.core.rules.RefRule;

class CommitTailFilter implements RefRule {

    final CandidateSelector outer;

    CommitTailFilter(CandidateSelector outer) {
        super();
        this.outer = outer;
    }

    @Override
    public boolean accept(TailNode target, GraphQuery context) {
        if (!outer.evaluator.accept(target, context)) {
            return false;
        }

        return !outer.isRemovable(target.getPrimaryBranch(), target);
    }

}

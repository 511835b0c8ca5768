/*
 * Filters and ranks TailNode candidates. accepts rejects only infinite nodes. choose scans a set,
 * keeps just the nodes whose allTerminal is true, and reduces them pairwise through pickBetter.
 * pickBetter prefers the higher rating, then the higher natural rating, then the higher primary
 * rating, then the greater node depth.
 */
package org.tmatesoft.translator.change;

import app.soldevel.Check;
import org.tmatesoft.translator.b.selection.TailNode;

import java.util.Iterator;
import java.util.Set;

public class RevisionSelector implements CommitChooser {

    public boolean accepts(TailNode commit) {
        if(commit.isInfinite()) {
            return false;
        }

        return true;
    }

    public TailNode choose(Set commits) {
        // An empty set fails this check before the loop starts.
        Check.check(!commits.isEmpty());
        TailNode bestCommit = null;
        // When two nodes tie on every criterion, set iteration order decides the winner, because
        // pickBetter keeps the node already held.
        for(Iterator iterator = commits.iterator(); iterator.hasNext();) {
            TailNode commit = (TailNode)iterator.next();
            if(commit.allTerminal()) {
                if(bestCommit == null) {
                    bestCommit = commit;
                } else {
                    bestCommit = pickBetter(bestCommit, commit);
                }
            }
        }

        // If no node is allTerminal, bestCommit is still null here and goes through
        // Check.requireNonNull as null.
        return Check.requireNonNull(bestCommit);
    }

    // Compares criterion by criterion; the first one that differs decides, a full tie keeps the first.
    private TailNode pickBetter(TailNode first, TailNode second) {
        // Example: ratings 5 and 3 return first at once; the later criteria are only reached when
        // ratings are equal.
        if(first.getRating() > second.getRating()) {
            return first;
        }
        if(first.getRating() < second.getRating()) {
            return second;
        }
        if(first.getNaturalRating() > second.getNaturalRating()) {
            return first;
        }
        if(first.getNaturalRating() < second.getNaturalRating()) {
            return second;
        }
        if(first.getPrimaryRating() > second.getPrimaryRating()) {
            return first;
        }
        if(first.getPrimaryRating() < second.getPrimaryRating()) {
            return second;
        }
        // The deeper node wins; at equal depth the else branch keeps first.
        if(first.getNode().getDepth() > second.getNode().getDepth()) {
            return first;
        }
        if(first.getNode().getDepth() < second.getNode().getDepth()) {
            return second;
        } else {
            return first;
        }
    }
}

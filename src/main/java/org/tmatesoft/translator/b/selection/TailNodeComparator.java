/*
 * Orders MutableTailNodes by total candidate rating, then by number of extra nodes, then by number
 * of candidate refs, then by commit time, with higher values sorting after lower ones.
 */
package org.tmatesoft.translator.b.selection;

import java.util.Comparator;

class TailNodeComparator implements Comparator {

    final CandidateSelector owner;

    TailNodeComparator(CandidateSelector owner) {
        this.owner = owner;
    }

    public int compareNodes(MutableTailNode node1, MutableTailNode node2) {
        // totalRating requires each compared node to hold at least one candidate.
        int rating1 = node1.totalRating();
        int rating2 = node2.totalRating();

        if (rating1 > rating2) {
            return 1;
        } else if (rating1 < rating2) {
            return -1;
        } else {
            if (node1.getNodes().size() > node2.getNodes().size()) {
                return 1;
            } else if (node1.getNodes().size() < node2.getNodes().size()) {
                return -1;
            } else {
                int size1 = node1.getCandidates().size();
                int size2 = node2.getCandidates().size();
                if (size1 != size2) {
                    return size1 > size2
                        ? 1
                        : -1;
                }
            }

            // Reached when the first three criteria tie. Commit time from the node statistics
            // breaks the tie, and equal times give 0.
            long stamp1 = node1.getStatistics().getCommitTime();
            long stamp2 = node2.getStatistics().getCommitTime();
            if (stamp1 > stamp2) {
                return 1;
            } else if (stamp1 < stamp2) {
                return -1;
            }
        }

        return 0;
    }

    @Override
    public int compare(Object o1, Object o2) {
        return compareNodes((MutableTailNode) o1, (MutableTailNode) o2);
    }

}

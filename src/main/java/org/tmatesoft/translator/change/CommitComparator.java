/*
 * Orders TailNode objects so the best come first. It sorts descending by rating, then by primary
 * rating, then by natural rating, and finally ascending by the text of the primary branch, so
 * nodes with equal scores still get a fixed order.
 */
package org.tmatesoft.translator.change;

import org.tmatesoft.translator.b.selection.TailNode;

import java.util.Comparator;

class CommitComparator implements Comparator {

    final CommitSelector selector;

    CommitComparator(CommitSelector selector) {
        this.selector = selector;
    }

    public int compareNodes(TailNode node1, TailNode node2) {

        //сначала по рейтингу: больший рейтинг идет первым
        if (node1.getRating() > node2.getRating()) {
            return -1;
        }
        if (node1.getRating() < node2.getRating()) {
            return 1;
        }

        //если нет, то двигаемся дальше и ищем лучший среди одинаковых рейтигов
        if (node1.getPrimaryRating() > node2.getPrimaryRating()) {
            return -1;
        }
        if (node1.getPrimaryRating() < node2.getPrimaryRating()) {
            return 1;
        }

        if (node1.getNaturalRating() > node2.getNaturalRating()) {
            return -1;
        }
        if (node1.getNaturalRating() < node2.getNaturalRating()) {
            return 1;
        }

        // This is the last tie-break. Two nodes that both have rating 5, primary 3 and natural 1,
        // on branches 'a' and 'b', put 'a' first.
        return node1.getPrimaryBranch().toString().compareTo(node2.getPrimaryBranch().toString());
    }

    public int compare(Object o1, Object o2) {
        return compareNodes((TailNode) o1, (TailNode) o2);
    }
}

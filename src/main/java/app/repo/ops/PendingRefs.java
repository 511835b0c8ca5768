package app.repo.ops;

import java.util.Iterator;
import java.util.Map;
import java.util.PriorityQueue;

/**
 * Directory pairs (new path, old path) still to check as moves; the deepest new path comes out
 * first, so directory moves are found bottom up.
 */
class PendingRefs {
    /**
     * There is no comparator, so VersionKey's own ordering decides which pair comes out first.
     * Each added item must be Comparable, or add throws ClassCastException.
     */
    private final PriorityQueue queue = new PriorityQueue();

    PendingRefs(Map pairs) {
        for (Iterator it = pairs.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            // Each key is a new path and each value its old path.
            push((String) entry.getKey(), (String) entry.getValue());
        }
    }

    boolean isEmpty() {
        return queue.isEmpty();
    }

    /**
     * Null once the queue is empty.
     */
    VersionKey next() {
        return (VersionKey) queue.poll();
    }

    void push(String name, String path) {
        queue.add(new VersionKey(name, path));
    }
}

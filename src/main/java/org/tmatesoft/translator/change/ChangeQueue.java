/*
 * Holds commit tasks waiting to be sent, in first-in first-out order.
 */
package org.tmatesoft.translator.change;

import java.util.ArrayList;
import java.util.List;

import org.tmatesoft.translator.command2.CommitTask;

public class ChangeQueue {

    private final List pending = new ArrayList();

    public void enqueue(CommitTask changeSet) {
        pending.add(changeSet);
    }

    public void enqueueAll(List svnCommits) {
        pending.addAll(svnCommits);
    }

    /**
     * Returns the oldest task, or null when nothing is queued.
     */
    public CommitTask dequeue() {
        if (pending.isEmpty()) {
            return null;
        }
        return (CommitTask) pending.remove(0);
    }

    public boolean isEmpty() {
        return pending.isEmpty();
    }
}

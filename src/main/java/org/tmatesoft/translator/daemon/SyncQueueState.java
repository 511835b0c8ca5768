/*
 * Holds the counters and pending Subversion transactions that coordinate pushes with translation,
 * plus a one-permit semaphore used as a Git lock. A pre-receive increment takes the lock. A
 * post-receive increment, capped at the pre-receive count, marks a push as ready to translate. The
 * lock is dropped, with both counts reset, only when nothing is pending. The class does no locking
 * of its own; the worker accesses it under its monitor. copy and withTransactions produce
 * snapshots, which subtractCompleted later removes from the live state.
 */
package org.tmatesoft.translator.daemon;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Semaphore;

import org.tmatesoft.translator.logging.ErrorLog;

class SyncQueueState {

    /**
     * Returns a snapshot of the counts whose transaction set is replaced by a copy of the given
     * collection.
     */
    public SyncQueueState withTransactions(Collection transactions) {
        final SyncQueueState copy = copy();
        copy.transactions = new HashSet(transactions);
        return copy;
    }

    public void bumpPostReceiveCount() {
        // Marks every outstanding pre-receive as post-received; for example, pre 2, post 0 becomes
        // post 2.
        postReceivesCount = preReceivesCount;
        touchTimestamp();
        ErrorLog.getInstance().logFormatted("Bumped post-receive count, state: %s", this);
    }

    public Collection getTransactions() {
        return Collections.unmodifiableCollection(transactions);
    }

    public void incrementPreReceiveCount() {
        if (gitLock == null) {
            // The semaphore is created with its single permit already taken, so tryAcquire in
            // isGitLocked fails until releaseGitLock returns the permit.
            gitLock = new Semaphore(1);
            gitLock.acquireUninterruptibly();
            ErrorLog.getInstance().logFormatted("Acquired git lock on pre-receive, lock: %s", gitLock);
        }
        preReceivesCount++;
        touchTimestamp();
        ErrorLog.getInstance().logFormatted("Incremented pre-receive count, state: %s", this);
    }

    public void decrementPreReceiveCount() {
        preReceivesCount--;
        // Clamped so that an unmatched decrement never makes the count negative; the lock is then
        // released only if the queue is idle.
        if (preReceivesCount < 0) {
            preReceivesCount = 0;
        }
        touchTimestamp();
        ErrorLog.getInstance().logFormatted("Decremented pre-receive count, state: %s", this);
        releaseGitLock();
    }

    public void incrementPostReceiveCount() {
        // Post-receives never outnumber pre-receives: with pre 1 and post 1, a second call is only
        // logged.
        if (postReceivesCount < preReceivesCount) {
            postReceivesCount++;
            touchTimestamp();
            ErrorLog.getInstance().logFormatted("Incremented post-receive count, state: %s", this);
        } else {
            ErrorLog.getInstance().logFormatted("Ignored request to increment post-receive count, state: %s", this);
        }
    }

    private void touchTimestamp() {
        // Updated by every count change, not just by pre-receives; isPostReceiveTimedOut measures
        // from this time.
        lastPreReceiveTime = System.currentTimeMillis();
    }

    public void addTransaction(String txn) {
        transactions.add(txn);
        ErrorLog.getInstance().logFormatted("Added transaction %s, state: %s", txn, this);
    }

    public boolean hasTransactions() {
        return !transactions.isEmpty();
    }

    public boolean hasPendingWork() {
        // Pre-receives alone are not pending work: a push counts as in flight until its
        // post-receive arrives or the timeout bumps it.
        return !transactions.isEmpty() || postReceivesCount > 0;
    }

    public boolean isIdle() {
        return transactions.isEmpty()
            && preReceivesCount == 0
            && postReceivesCount == 0;
    }

    public boolean isGitLocked() {
        if (gitLock == null) {
            // not locked
            return false;
        }
        return !gitLock.tryAcquire();
    }

    public boolean releaseGitLock() {
        if (gitLock == null) {
            // not locked
            return false;
        }
        // The lock is never released while anything is counted or queued, so a pending push keeps
        // Git locked.
        if (!isIdle()) {
            return false;
        }
        gitLock.release();
        preReceivesCount = 0;
        postReceivesCount = 0;
        gitLock = null;
        ErrorLog.getInstance().logFormatted("Released git lock, state: %s", this);
        return true;
    }

    final boolean isPostReceiveTimedOut() {
        final long now = System.currentTimeMillis();
        final long timeout = now - lastPreReceiveTime;
        // True only for a push stuck between pre- and post-receive: no transactions, pre above 0,
        // post at 0, and more than the timeout since the last count change.
        return transactions.isEmpty() && preReceivesCount > 0 && postReceivesCount == 0 && timeout > SyncThread2.POST_RECEIVE_TIMEOUT_MS;
    }

    public void subtractCompleted(SyncQueueState completedWork) {
        // Both counts drop by the snapshot's post-receive count. For example, live pre 3 and post
        // 2 with a snapshot post of 2 leaves pre 1 and post 0. Only the snapshot's transactions
        // are removed from the live set.
        preReceivesCount -= completedWork.postReceivesCount;
        if (preReceivesCount < 0) {
            preReceivesCount = 0;
        }
        postReceivesCount -= completedWork.postReceivesCount;
        if (postReceivesCount < 0) {
            postReceivesCount = 0;
        }
        transactions.removeAll(completedWork.transactions);
    }

    public SyncQueueState copy() {
        // The copy carries only the counts and transactions; its lock and timestamp keep their
        // defaults, so a snapshot never holds the lock.
        final SyncQueueState copy = new SyncQueueState();
        copy.postReceivesCount = postReceivesCount;
        copy.preReceivesCount = preReceivesCount;
        copy.transactions.addAll(transactions);
        return copy;
    }

    @Override
    public String toString() {
        return String.format("Sync queue state: preReceivesCount: %s; postReceivesCount: %s;" +
                "timeSinceLastPreReceive: %s; transactions: %s",
                preReceivesCount, postReceivesCount,
                System.currentTimeMillis() - lastPreReceiveTime, transactions);
    }

    private int preReceivesCount;
    private int postReceivesCount;
    /**
     * Package-visible so the worker can read its size directly.
     */
    Set transactions = new HashSet();
    private long lastPreReceiveTime;
    private Semaphore gitLock;

}

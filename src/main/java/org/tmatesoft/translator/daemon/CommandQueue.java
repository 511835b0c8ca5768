/*
 * Serializes work for a single consumer. Callers enqueue futures, and a worker loop calls
 * pollAndRun, which takes the oldest future, runs it on the calling thread and clears a running
 * flag afterwards. isIdle combines queue emptiness with that flag, so a just-drained queue still
 * reads as busy until the polled future finishes. containsReadyTask scans pending entries without
 * removing them.
 */
package org.tmatesoft.translator.daemon;

import java.util.Iterator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.tmatesoft.translator.util.TranslatorException;

class CommandQueue {

    private final BlockingQueue queue;
    /**
     * Set to true only while pollAndRun is executing a polled future; isIdle reads it.
     */
    private final AtomicBoolean running;

    public CommandQueue() {
        this.queue = new LinkedBlockingQueue();
        this.running = new AtomicBoolean(false);
    }

    public boolean isIdle() {
        return queue.size() == 0 && !running.get();
    }

    public void enqueue(ErrorAwareFuture future) throws TranslatorException {
        try {
            // The queue is unbounded, so put does not wait for capacity. An interrupt is rethrown
            // as TranslatorException.
            queue.put(future);
        } catch (InterruptedException exception) {
            throw TranslatorException.createFromCause(exception);
        }
    }

    public ErrorAwareFuture pollAndRun(long timeout) throws TranslatorException {
        try {
            // Waits up to timeout milliseconds. When nothing arrives, the flag stays false and
            // null is returned.
            ErrorAwareFuture future = (ErrorAwareFuture) queue.poll(timeout, TimeUnit.MILLISECONDS);
            running.set(future != null);
            if (future != null) {
                future.run();
            }
            running.set(false);
            return future;
        } catch (InterruptedException exception) {
            throw TranslatorException.createFromCause(exception);
        }
    }

    public boolean awaitCompletion(ErrorAwareFuture future, long timeout) throws InterruptedException {
        return future.awaitCompletion(timeout);
    }

    /**
     * Returns true as soon as any pending future reports itself as a system task; the queue
     * contents are left unchanged.
     */
    public boolean containsReadyTask() {
        synchronized (queue) {
            for (Iterator futuresIt = queue.iterator(); futuresIt.hasNext();) {
                ErrorAwareFuture future = (ErrorAwareFuture) futuresIt.next();
                if (future.isSystemTask()) {
                    return true;
                }
            }
            return false;
        }
    }

}

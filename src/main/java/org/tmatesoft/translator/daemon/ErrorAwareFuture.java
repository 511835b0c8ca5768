/*
 * Wraps a Callable in a FutureTask that can be awaited with a timeout and that keeps the failure
 * it saw. awaitCompletion turns an execution failure into a TranslatorException, preferring one
 * found in the cause chain. It records that exception through the setException override so
 * getFailure can return it. isSystemTask classifies the wrapped callable by its runtime type.
 */
package org.tmatesoft.translator.daemon;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.tmatesoft.translator.util.TranslatorException;

class ErrorAwareFuture extends FutureTask {

    private final Callable callable;
    private Throwable failure;

    public ErrorAwareFuture(Callable callable) {
        super(callable);
        this.callable = callable;
    }

    public boolean isSystemTask() {
        // Only transaction-finish and translation tasks count as system tasks; any other callable,
        // including null, yields false.
        if (callable instanceof TransactionFinishTask) {
            return true;
        }
        if (callable instanceof TranslationTask) {
            return true;
        }
        return false;
    }

    /**
     * @return {@code true} if task completed or failed; {@code false} if timed out waiting for completion.
     * @throws InterruptedException if waiting has been interrupted.
     */
    public boolean awaitCompletion(long timeoutMs) throws InterruptedException {
        try {
            get(timeoutMs, TimeUnit.MILLISECONDS);
            return true;
        } catch (ExecutionException e) {
            final TranslatorException cause = findTranslationException(e);
            if (cause != null) {
                // The task has already completed, so FutureTask keeps its original outcome; the
                // override below still stores this cause, which makes getFailure the place to read
                // it.
                setException(cause);
            } else {
                setException(TranslatorException.createFromCause(e));
            }
            return true;
        } catch (TimeoutException e) {
            // timed out
            return false;
        }
    }

    @Override
    protected void setException(Throwable throwable) {
        super.setException(throwable);
        // Synchronized together with getFailure, so a failure stored by one thread is visible to
        // another thread reading it.
        synchronized (this) {
            failure = throwable;
        }
    }

    public Throwable getFailure() {
        synchronized (this) {
            return failure;
        }
    }

    private TranslatorException findTranslationException(ExecutionException e) {
        // Walks from the ExecutionException itself through getCause. For example, Execution →
        // Runtime → Translator returns the last one. The seen set ends the walk when a cause
        // repeats, and a null cause ends the chain with a null result.
        final Set seen = new HashSet();
        Throwable cause = e;
        while (cause != null) {
            if (cause instanceof TranslatorException) {
                return (TranslatorException) cause;
            }
            seen.add(cause);
            cause = cause.getCause();
            if (seen.contains(cause)) {
                cause = null;
            }
        }
        return null;
    }

}

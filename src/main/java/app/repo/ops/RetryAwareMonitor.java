package app.repo.ops;

import app.errors.CancelException;

/**
 * Passes one fetch attempt's progress on, counted after the progress of the failed attempts
 * before it. The attempt's own count is kept in attemptCount, and sawError is set once the
 * attempt has made progress, so a later failure refills the retry budget instead of spending it.
 */
class RetryAwareMonitor implements ProgressMonitor {
    private final boolean[] sawError;
    private final ProgressMonitor delegate;
    private final long[] retryTotal;
    private final long[] attemptCount;

    RetryAwareMonitor(LayoutFetcher owner, boolean[] sawError, ProgressMonitor delegate, long[] retryTotal,
            long[] attemptCount) {
        this.sawError = sawError;
        this.delegate = delegate;
        this.retryTotal = retryTotal;
        this.attemptCount = attemptCount;
    }

    public void update(long completed, long totalUnits) {
        // Holds this attempt's latest count, overwritten each time, never a running sum.
        attemptCount[0] = completed;
        if (completed > 0) {
            sawError[0] = true;
        }
        // Both numbers are shifted by the failed attempts' progress. With 40 units behind, 5 of 30
        // shows as 45 of 70.
        delegate.update(retryTotal[0] + completed, retryTotal[0] + totalUnits);
    }

    /**
     * Passed on unshifted, like checkCanceled below.
     */
    public void report(long revision, String path, boolean directory, ChangeKind kind, long totalUnits) {
        delegate.report(revision, path, directory, kind, totalUnits);
    }

    public void checkCanceled() throws CancelException {
        delegate.checkCanceled();
    }
}

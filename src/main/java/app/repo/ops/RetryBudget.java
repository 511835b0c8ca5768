/*
 * Counts retries down from a limit, where a limit of -1 means unbounded, and reset restores the
 * starting count.
 */
package app.repo.ops;

public class RetryBudget {
    /**
     * Built with limit 0, unlike unlimited(), which uses -1.
     */
    public static final RetryBudget unlimited = new RetryBudget(0);
    private final int limit;
    private int remaining;

    public static RetryBudget unlimited() {
        return new RetryBudget(-1);
    }

    public static RetryBudget of(int limit) {
        return new RetryBudget(limit);
    }

    public RetryBudget(int limit) {
        this.limit = limit;
        this.remaining = limit;
    }

    public void decrement() {
        remaining -= 1;
    }

    public void reset() {
        remaining = limit;
    }

    public boolean hasMore() {
        // With limit 2, the count goes 2, 1, 0, -1, so hasMore stays true through three decrements
        // and turns false only once remaining goes below zero.
        return limit == -1 || remaining >= 0;
    }
}

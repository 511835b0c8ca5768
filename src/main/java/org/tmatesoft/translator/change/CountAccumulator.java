package org.tmatesoft.translator.change;

/**
 * Sums change counts; the total is zero until something is added.
 */
public class CountAccumulator implements ChangeSink {

    private int count = 0;

    public void add(ChangeCount change) {
        count += change.getCount();
    }

    public ChangeCount total() {
        // An empty sum returns the shared ZERO instance instead of a new object.
        if (count == 0) {
            return ChangeCount.ZERO;
        }
        return new ChangeCount(count);
    }

}

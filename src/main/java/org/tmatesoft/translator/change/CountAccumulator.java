package org.tmatesoft.translator.change;

/**
 * Sums ratings; the total is zero until something is added.
 */
public class CountAccumulator implements ValueHolder {

    private int count = 0;

    public void setValue(Rating change) {
        count += change.getValue();
    }

    public Rating getValue() {
        // An empty sum returns the shared ZERO instance instead of a new object.
        if (count == 0) {
            return Rating.ZERO;
        }
        return new Rating(count);
    }

}

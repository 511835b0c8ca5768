/*
 * Averages every rating passed to setValue using integer division: 12 and 9 give 10, and no input
 * at all gives ZERO.
 */
package org.tmatesoft.translator.change;

public class RatingAccumulator implements ValueHolder {

    private int total = 0;
    private int count = 0;

    public void setValue(Rating rating) {
        total += rating.getValue();
        count += 1;
    }

    public Rating getValue() {
        if (count == 0) {
            return Rating.ZERO;
        }
        return new Rating(total / count);
    }
}

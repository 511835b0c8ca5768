package org.tmatesoft.translator.suggest;

/**
 * Integer mean of relevance values; it returns ZERO when nothing was added.
 */
public class ScoreAccumulator {

    private int total;
    private int samples;

    public ScoreAccumulator() {
        total = 0;
        samples = 0;
    }

    public void add(ShelfLevel score) {
        total += score.getPercent();
        samples += 1;
    }

    public ShelfLevel average() {
        if (samples == 0) {
            return ShelfLevel.ZERO;
        } else {
            // Integer division truncates, so values 1 and 2 average to 1.
            return new ShelfLevel(total / samples);
        }
    }

}

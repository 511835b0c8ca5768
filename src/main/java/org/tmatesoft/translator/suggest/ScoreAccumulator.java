package org.tmatesoft.translator.suggest;

/**
 * Integer mean of relevance values; it returns LOWEST when nothing was added.
 */
public class ScoreAccumulator {

    private int total;
    private int samples;

    public ScoreAccumulator() {
        total = 0;
        samples = 0;
    }

    public void add(Relevance score) {
        total += score.getValue();
        samples += 1;
    }

    public Relevance average() {
        if (samples == 0) {
            return Relevance.LOWEST;
        } else {
            // Integer division truncates, so values 1 and 2 average to 1.
            return new Relevance(total / samples);
        }
    }

}

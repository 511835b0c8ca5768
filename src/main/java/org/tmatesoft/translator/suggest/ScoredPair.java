/*
 * Scores one shared pair of entries for a branch. getLevel grades the pair from the depth flags of
 * the two CommitNodes. getScore multiplies a normalized ratio of their ranks for the branch by the
 * first node's factor. HintRanker averages both values over all pairs.
 */
package org.tmatesoft.translator.suggest;

import org.tmatesoft.translator.commitgraph.RefEntry;


class ScoredPair {

    private final RefEntry key;
    private final CommitNode first;
    private final CommitNode second;

    final HintRanker owner;

    ScoredPair(HintRanker owner, RefEntry key, CommitNode first, CommitNode second) {
        this.owner = owner;
        this.key = key;
        this.first = first;
        this.second = second;
    }

    /**
     * The level depends on the first profile's tier, and the second profile must not be mid-tier
     * for anything above ZERO.
     */
    public ShelfLevel getLevel() {
        ShelfLevel level;

        if (first.isShallow() &&
            !second.isMediumDepth()) {

            level = ShelfLevel.FULL;
        } else if (first.isMediumDepth() &&
            !second.isMediumDepth()) {

            level = ShelfLevel.THREE_QUARTERS;
        } else if (first.isDeep() &&
            !second.isMediumDepth()) {

            level = ShelfLevel.TEN_PERCENT;
        } else {
            level = ShelfLevel.ZERO;
        }

        return level;
    }

    public float getScore() {
        // scaling

        double logic = (double)first.computeRank(key) / second.computeRank(key);
        double hits = normalize(
            logic);

        // hints

        double trust = first.getFactor(key);

        return (float)(hits * trust);
    }

    private double normalize(double val) {
        double epsilon = 1e-5;

        // Ratios within 1e-5 of 1 count as exactly 1, so tiny differences do not move the score.
        if (Math.abs(val - 1) <= epsilon) {
            return 1;
        } else if (val < 1) {
            // For val below 1 the result is 1 - 0.5 * min(|val - 1| / (1 - 0.0009765625), 1); for
            // example, val 0.5 gives about 0.7498 and val 0 gives 0.5.
            return interpolate(val, 0.5, 1, 0.0009765625, 1, true);
        } else {
            // For val above 1 the result is 1 + 0.0015000104904175 * min(|val - 1024| / 1023, 1);
            // for example, val 2 gives about 1.0014985 and val 1024 gives 1.
            return interpolate(val, 1, 1.0015000104904175, 1, 1024.0, false);
        }
    }

    private double interpolate(double val, double start, double end, double min, double max, boolean neg) {
        double lower = Math.min(start, end);
        double upper = Math.max(lower, end);

        double xlower = Math.min(min, max);
        double xupper = Math.max(xlower, max);

        // The delta is measured from the upper end of the min/max range and capped at 1, so inputs
        // far outside the range land on the interpolation end point.
        double overlap = Math.min(
            Math.abs(val - xupper) / Math.abs(xupper - xlower), // delta
            // limit the delta
            1);

        if (neg) {
            return upper - (upper - lower) * overlap;
        } else {
            return lower + Math.abs(upper - lower) * overlap;
        }
    }

}

package org.tmatesoft.translator.suggest;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.tmatesoft.translator.hint.BranchNameMapper;
import org.tmatesoft.translator.hint.BranchRef;
import org.tmatesoft.translator.hint.CommitInfo;
import org.tmatesoft.translator.hint.HintOutput;
import org.tmatesoft.translator.hint.HintState;
import org.tmatesoft.translator.hint.HintType;
import org.tmatesoft.translator.hint.HintValue;
import org.tmatesoft.translator.hint.RefKind;
import org.tmatesoft.translator.hint.score.PeakAggregator;
import org.tmatesoft.translator.hint.score.Score;
import org.tmatesoft.translator.hint.score.ScoreAggregator;
import org.tmatesoft.translator.hint.score.ScoredHint;
import org.tmatesoft.translator.hint.score.SumAggregator;
import org.tmatesoft.translator.sync.RepositoryContext;

/**
 * Hint collector that scores branches found in the hints of earlier outputs.
 */
public class ScoreHistoryHint implements HintCollector {

    /**
     * Aggregated history scores at or below this value are dropped as noise.
     */
    private static final int MAX_SAME_AUTHOR_FILES = 8;

    private static final float MIN_RATIO = 0.4f;

    // boost applied to top scoring change

    private static final float BOOST_RATIO = 1.75f;

    // score reduction levels

    private static final int MAX_SCORE_LOW = 16384;

    private static final int MAX_SCORE_HIGH = 1<<18;
        private static final float SCALE_LOW = 1f / 16;

    private static final int MAX_SCORE_TOP = 1<<20;
        private static final float SCALE_TOP = 1f / 64;

    private final BranchNameMapper repository;
    private final RepositoryContext query;

    public ScoreHistoryHint(RepositoryContext query) {
        this.query = query;
        repository = BranchNameMapper.INSTANCE;
    }

    public HintType getType() {
        return HintType.NATURAL_HISTORY;
    }

    public HintValue createValue(CommitInfo commit, int offset) {
        // do not collect hints from this context
        return null;
    }

    public HintState createState() {
        return new HistoryState();
    }

    public void collectHints(HintState hintState, LeadingContext hints) {
        HistoryState state = (HistoryState)hintState;
        Set outputs;
        List outputHints;
        BranchRef outputBranch;

        // These counts and the branch flag are read later by filterHints and getRelevance, so they
        // must be stored before any early exit.
        state.foreignCount = hints.getForeignCount();
        state.localCount = hints.getLocalCount();
        state.hasBranches = !hints.getBranches().isEmpty();

        // extract reference hints

        for (BranchRef refBranch : (Set<BranchRef>) hints.getBranches()) {
            if (refBranch.isPrimary()) {
                state.addHint(ScoredHint.of(refBranch, Score.REFERENCE));
            }

            if (refBranch.isRemote()) {
                ScoredHint refHint = ScoredHint.fromName(
                    repository.map(refBranch.getName()), RefKind.BRANCH, Score.MAPPED_BRANCH,
                    query);

                if (refHint != null) {
                    state.addHint(refHint);
                }
            }
        }

        // collect hint scores

        Map hintScores = new HashMap();
        Map hintSums = new HashMap();

        outputs = hints.getOutputs();
        for (HintOutput restOutput : (Set<HintOutput>) outputs) {
            int outputLevel = restOutput.getLevel().getValue();
            outputHints = restOutput.getHints();

            for (ScoredHint restOutputHint : (List<ScoredHint>) outputHints) {
                outputBranch = restOutputHint.getBranch();

                ScoreAggregator hintScoreTracker = (ScoreAggregator)hintScores.get(
                    outputBranch);

                if (hintScoreTracker == null) {
                    // Branches of this repository accumulate their scores as a sum, while foreign
                    // branches keep only their peak, so repeated foreign hits do not pile up.
                    if (outputBranch.belongsTo(query)) {
                        hintScoreTracker = new SumAggregator();
                    } else {
                        hintScoreTracker = new PeakAggregator();
                    }

                    hintScores.put(outputBranch, hintScoreTracker);
                }

                // A separate sum is kept for every branch, foreign ones included, because the top
                // foreign branch is chosen by total score.
                SumAggregator hintSumTracker = (SumAggregator)hintSums.get(
                    outputBranch);

                if (hintSumTracker == null) {
                    hintSumTracker = new SumAggregator();
                    hintSums.put(outputBranch, hintSumTracker);
                }

                Score restOutputHintScore = restOutputHint.getScore();

                // Hints from more relevant outputs are damped hardest: HIGHEST keeps 10%, MEDIUM
                // and local branches keep 30%, other foreign branches keep 40%, and this
                // repository's branches stay unscaled.
                if (outputLevel >= Relevance.HIGHEST.getValue()) {
                    restOutputHintScore = restOutputHintScore.scale(0.1f);
                } else if (outputLevel >= Relevance.MEDIUM.getValue()) {
                    restOutputHintScore = restOutputHintScore.scale(0.3f);
                } else if (outputBranch.isLocal()) {
                    restOutputHintScore = restOutputHintScore.scale(0.3f);
                } else if (outputBranch.belongsTo(query)) {
                    // kept unscaled
                } else {
                    restOutputHintScore = restOutputHintScore.scale(0.4f);
                }

                hintScoreTracker.add(
                    restOutputHintScore);

                hintSumTracker.add(
                    restOutputHintScore);
            }
        }

        // scale and create hints from historical scores

        for (Map.Entry hintScore : (Set<Map.Entry>) hintScores.entrySet()) {
            Score restOutputHintScore = ((ScoreAggregator)hintScore.getValue()).getResult();

            if (restOutputHintScore.getValue() <= MAX_SAME_AUTHOR_FILES) {
                continue;
            }

            restOutputHintScore = capScore(
                restOutputHintScore);

            state.addHint(ScoredHint.of((BranchRef)hintScore.getKey(), restOutputHintScore));
        }

        // extract top foreign branch

        BranchRef topForeignBranch = null;
        Score topForeignBranchScore = Score.MINIMUM;

        for (Map.Entry hintScore : (Set<Map.Entry>) hintSums.entrySet()) {
            Score restOutputHintScore = ((SumAggregator)hintScore.getValue()).getResult();

            // The >= comparison lets a later entry with an equal score replace the earlier one, so
            // ties depend on map iteration order.
            if (restOutputHintScore.getValue() >= topForeignBranchScore.getValue()) {
                BranchRef scoreBranch = (BranchRef)hintScore.getKey();

                if (!scoreBranch.belongsTo(query)) {
                    topForeignBranch = scoreBranch;
                    topForeignBranchScore = restOutputHintScore;
                }
            }
        }

        // A foreign branch is remembered only if its summed score is positive.
        if (topForeignBranch != null &&
            topForeignBranchScore.getValue() > 0) {

            state.topBranch = topForeignBranch;
        }
    }

    /**
     * Compresses large scores in tiers. For example, 32768 becomes 32768/16 + 16384 = 18432, and
     * 2^19 becomes 2^19/64 + 2^18 = 270336.
     */
    private Score capScore(Score score) {
        if (score.getValue() <= MAX_SCORE_LOW) {
            return score;
        } else if (score.getValue() <= MAX_SCORE_HIGH) {
            return score.scale(SCALE_LOW).plus(MAX_SCORE_LOW);
        } else {
            return score.scale(SCALE_TOP).plus(MAX_SCORE_HIGH);
        }
    }

    public void collectPair(HintState hintState, HintPair hint) {
    }

    public void collectTrailing(HintState hintState, TrailingContext ref) {
    }

    /**
     * Boosts the top foreign branch by BOOST_RATIO only when there are at least two local outputs,
     * no foreign ones, and maxRelevance is below MEDIUM; in every other case the hints come back
     * unchanged.
     */
    public List filterHints(HintState hintState, Relevance maxRelevance) {
        HistoryState state = (HistoryState)hintState;

        BranchRef topForeignBranch = state.topBranch;
        List hints = state.getHints();

        int localCount = state.localCount;
        int foreignCount = state.foreignCount;

        if (topForeignBranch == null ||
            localCount < 2) {

            return hints;
        }

        ScoredHint topForeignHint = null;

        for (Iterator it = hints.iterator(); it.hasNext(); ) {
            ScoredHint hint = (ScoredHint)it.next();
            BranchRef hintBranch = hint.getBranch();

            if (!topForeignBranch.equals(hintBranch)) {
                continue;
            }

            if (maxRelevance.getValue() >= Relevance.MEDIUM.getValue() ||
                foreignCount != 0) {

                break;
            }

            // The hint is removed and re-added scaled, so it moves to the end of the list; this
            // relies on the list being mutable.
            it.remove();

            topForeignHint = hint.scale(
                BOOST_RATIO);

            break;
        }

        if (topForeignHint != null) {
            hints.add(topForeignHint);
        }

        return hints;
    }

    public Relevance getRelevance(HintState hintState) {
        HistoryState state = (HistoryState)hintState;

        // Only offers LOWEST relevance when reference branches were present; null means no
        // opinion.
        if (state.hasBranches) {
            return Relevance.LOWEST;
        } else {
            return null;
        }
    }

}

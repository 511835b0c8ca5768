/*
 * Builds branch candidates for a processing step from the refs it merges and from the candidates
 * already ranked on its output paths. processStep records the step's counts, adds candidates for
 * merged branch and shelf refs, and accumulates each output branch's rescaled rating. It keeps the
 * totals above eight, after capping, and remembers the strongest branch not matching the query as
 * the anchor. findLinks may then boost that anchor, and getLevel reports ZERO only when refs were
 * merged. The processor contributes no per-commit source and ignores merge and terminal callbacks.
 */
package org.tmatesoft.translator.suggest;

import org.tmatesoft.translator.change.BranchCandidate;
import org.tmatesoft.translator.change.CountAccumulator;
import org.tmatesoft.translator.change.MaxValueHolder;
import org.tmatesoft.translator.change.Rating;
import org.tmatesoft.translator.change.ValueHolder;
import org.tmatesoft.translator.commitgraph.BranchKeyProvider;
import org.tmatesoft.translator.commitgraph.CommitPath;
import org.tmatesoft.translator.commitgraph.NodeInfo;
import org.tmatesoft.translator.commitgraph.RefEntry;
import org.tmatesoft.translator.commitgraph.RefType;
import org.tmatesoft.translator.commitgraph.ResultSource;
import org.tmatesoft.translator.commitgraph.SourceKind;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.tmatesoft.translator.sync.RepositoryContext;

/**
 * Hint collector that scores branches found in the hints of earlier outputs.
 */
public class ScoreHistoryHint implements HistoryProcessor {

    /**
     * Accumulated values at or below this are dropped rather than offered as candidates.
     */
    private static final int MAX_SAME_AUTHOR_FILES = 8;

    private static final float MIN_RATIO = 0.4f;

    // boost applied to top scoring change

    private static final float BOOST_RATIO = 1.75f;

    // score reduction levels

    private static final int MAX_SCORE_LOW = 16384;

    /**
     * These are the band limits for capScore: values up to MAX_SCORE_LOW are unchanged, values up
     * to MAX_SCORE_HIGH are compressed with SCALE_LOW, and values above it with SCALE_TOP.
     */
    private static final int MAX_SCORE_HIGH = 1<<18;
        private static final float SCALE_LOW = 1f / 16;

    private static final int MAX_SCORE_TOP = 1<<20;
        private static final float SCALE_TOP = 1f / 64;

    /**
     * The repository context resolves shelf short names and tells branches that match it from
     * foreign ones.
     */
    private final RepositoryContext query;

    public ScoreHistoryHint(RepositoryContext query) {
        this.query = query;
    }

    public SourceKind getType() {
        return SourceKind.NATURAL_HISTORY;
    }

    public ResultSource createSource(NodeInfo commit, int offset) {
        // do not collect hints from this context
        return null;
    }

    public BranchKeyProvider createState() {
        return new NaturalHistoryState();
    }

    public void processStep(BranchKeyProvider hintState, ProcessingStep hints) {
        NaturalHistoryState state = (NaturalHistoryState)hintState;
        Set outputs;
        List outputHints;
        RefEntry outputBranch;

        // These counts and the branch flag are read later by findLinks and getLevel, so they
        // must be stored before any early exit.
        state.startOffset = hints.getBranchCount();
        state.endOffset = hints.getLinkCount();
        // Any merged ref at all makes getLevel return ZERO for this state.
        state.reachedEnd = !hints.getMergedSet().isEmpty();

        // extract reference hints

        for (RefEntry refBranch : (Set<RefEntry>) hints.getMergedSet()) {
            // A ref can be both a branch and a shelf, in which case it contributes two candidates.
            if (refBranch.isBranch()) {
                state.addLink(BranchCandidate.create(refBranch, Rating.REF_RATING));
            }

            if (refBranch.isShelf()) {
                // The shelf's short name is re-resolved as a branch; names that do not resolve
                // yield null and are skipped.
                BranchCandidate refHint = BranchCandidate.create(
                    refBranch.getShortName(), RefType.BRANCH, Rating.BRANCH_RATING,
                    query);

                if (refHint != null) {
                    state.addLink(refHint);
                }
            }
        }

        // collect hint scores

        Map hintScores = new HashMap();
        // Both maps are keyed by RefEntry. hintScores holds the value that becomes a candidate,
        // while hintSums always uses a CountAccumulator and serves only to pick the anchor.
        Map hintSums = new HashMap();

        outputs = hints.getIntoSet();
        for (CommitPath restOutput : (Set<CommitPath>) outputs) {
            int outputLevel = restOutput.getShelfProbability().getPercent();
            outputHints = restOutput.getBranchCandidates();

            for (BranchCandidate restOutputHint : (List<BranchCandidate>) outputHints) {
                outputBranch = restOutputHint.getBranch();

                ValueHolder hintScoreTracker = (ValueHolder)hintScores.get(
                    outputBranch);

                // The tracker kind is fixed by a branch's first occurrence: branches matching the
                // query get a CountAccumulator, others a MaxValueHolder.
                if (hintScoreTracker == null) {
                    if (outputBranch.matches(query)) {
                        hintScoreTracker = new CountAccumulator();
                    } else {
                        hintScoreTracker = new MaxValueHolder();
                    }

                    hintScores.put(outputBranch, hintScoreTracker);
                }

                CountAccumulator hintSumTracker = (CountAccumulator)hintSums.get(
                    outputBranch);

                if (hintSumTracker == null) {
                    hintSumTracker = new CountAccumulator();
                    hintSums.put(outputBranch, hintSumTracker);
                }

                Rating restOutputHintScore = restOutputHint.getRating();

                // Hints from more relevant outputs are damped hardest: FULL keeps 10%, HALF
                // and local branches keep 30%, other foreign branches keep 40%, and this
                // repository's branches stay unscaled.
                if (outputLevel >= ShelfLevel.FULL.getPercent()) {
                    // The output's level is checked before the branch kind, so a tag on a FULL
                    // output keeps a tenth of its rating; the tag rule applies only below HALF.
                    restOutputHintScore = restOutputHintScore.scale(0.1f);
                } else if (outputLevel >= ShelfLevel.HALF.getPercent()) {
                    restOutputHintScore = restOutputHintScore.scale(0.3f);
                } else if (outputBranch.isTag()) {
                    restOutputHintScore = restOutputHintScore.scale(0.3f);
                } else if (outputBranch.matches(query)) {
                    // kept unscaled
                } else {
                    restOutputHintScore = restOutputHintScore.scale(0.4f);
                }

                // Both trackers receive the same scaled rating, and how repeated setValue calls
                // combine is decided by each tracker class.
                hintScoreTracker.setValue(
                    restOutputHintScore);

                hintSumTracker.setValue(
                    restOutputHintScore);
            }
        }

        // scale and create hints from historical scores

        for (Map.Entry hintScore : (Set<Map.Entry>) hintScores.entrySet()) {
            Rating restOutputHintScore = ((ValueHolder)hintScore.getValue()).getValue();

            // For example, a total of 8 is dropped and a total of 9 goes on to capScore.
            if (restOutputHintScore.getValue() <= MAX_SAME_AUTHOR_FILES) {
                continue;
            }

            restOutputHintScore = capScore(
                restOutputHintScore);

            state.addLink(BranchCandidate.create((RefEntry)hintScore.getKey(), restOutputHintScore));
        }

        // extract top foreign branch

        RefEntry topForeignBranch = null;
        Rating topForeignBranchScore = Rating.ZERO;

        for (Map.Entry hintScore : (Set<Map.Entry>) hintSums.entrySet()) {
            Rating restOutputHintScore = ((CountAccumulator)hintScore.getValue()).getValue();

            // Ties use >=, so among equal totals the later entry in HashMap iteration order wins,
            // and that order is unspecified. Branches matching the query never raise the bar.
            if (restOutputHintScore.getValue() >= topForeignBranchScore.getValue()) {
                RefEntry scoreBranch = (RefEntry)hintScore.getKey();

                if (!scoreBranch.matches(query)) {
                    topForeignBranch = scoreBranch;
                    topForeignBranchScore = restOutputHintScore;
                }
            }
        }

        // A best foreign total of zero leaves the anchor unset.
        if (topForeignBranch != null &&
            topForeignBranchScore.getValue() > 0) {

            state.anchor = topForeignBranch;
        }
    }

    private Rating capScore(Rating score) {
        // For example, 10000 passes unchanged, while 32768 lies in the middle band and goes
        // through scale(SCALE_LOW) and then increase(MAX_SCORE_LOW). Values above 1<<18 get the
        // steeper SCALE_TOP.
        if (score.getValue() <= MAX_SCORE_LOW) {
            return score;
        } else if (score.getValue() <= MAX_SCORE_HIGH) {
            return score.scale(SCALE_LOW).increase(MAX_SCORE_LOW);
        } else {
            return score.scale(SCALE_TOP).increase(MAX_SCORE_HIGH);
        }
    }

    /**
     * Merge and terminal steps carry nothing for this processor.
     */
    public void processMerge(BranchKeyProvider hintState, HintPair hint) {
    }

    public void processTerminal(BranchKeyProvider hintState, TerminalStep ref) {
    }

    /**
     * Boosts the top foreign branch by BOOST_RATIO only when there are at least two local outputs,
     * no foreign ones, and maxRelevance is below HALF; in every other case the hints come back
     * unchanged.
     */
    public List findLinks(BranchKeyProvider hintState, ShelfLevel maxRelevance) {
        NaturalHistoryState state = (NaturalHistoryState)hintState;

        RefEntry topForeignBranch = state.anchor;
        List hints = state.getLinks();

        // endOffset holds the step's link count and startOffset its branch count, as stored by
        // processStep; here they are read as the local and foreign counts.
        int localCount = state.endOffset;
        int foreignCount = state.startOffset;

        if (topForeignBranch == null ||
            localCount < 2) {

            return hints;
        }

        BranchCandidate topForeignHint = null;

        // Only the first candidate on the anchor branch is considered; if the boost conditions
        // fail there, the loop stops without changing the list.
        for (Iterator it = hints.iterator(); it.hasNext(); ) {
            BranchCandidate hint = (BranchCandidate)it.next();
            RefEntry hintBranch = hint.getBranch();

            if (!topForeignBranch.equals(hintBranch)) {
                continue;
            }

            if (maxRelevance.getPercent() >= ShelfLevel.HALF.getPercent() ||
                foreignCount != 0) {

                break;
            }

            // The boosted candidate replaces the original, so it ends up last in the list rather
            // than in its old position.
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

    public ShelfLevel getLevel(BranchKeyProvider hintState) {
        NaturalHistoryState state = (NaturalHistoryState)hintState;

        // Only offers the ZERO level when reference branches were present; null means no
        // opinion.
        if (state.reachedEnd) {
            return ShelfLevel.ZERO;
        } else {
            return null;
        }
    }

}

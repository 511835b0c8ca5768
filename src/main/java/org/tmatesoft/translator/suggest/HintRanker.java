/*
 * Ranks the branch candidates of several commit paths against each other. rank wraps each path in
 * a HistoryGraphBuilder and, for up to eight rounds, expands the builders and checks whether every
 * frontier is covered by another builder. collect then rescales each candidate. A candidate whose
 * branch no other path proposes is scaled by its own path's level. Otherwise, pairs of common
 * entries from the builders' node maps give an averaged level and a mean score that scale it.
 */
package org.tmatesoft.translator.suggest;

import org.tmatesoft.translator.change.BranchCandidate;
import org.tmatesoft.translator.commitgraph.CommitPath;
import org.tmatesoft.translator.commitgraph.DiffNode;
import org.tmatesoft.translator.commitgraph.RefEntry;
import org.tmatesoft.translator.commitgraph.RefSnapshot;

import app.repo.ops.ObjectRef;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;


/**
 * Ranks hint outputs against each other by the hints they share.
 */
public class HintRanker {

    /**
     * WEIGHT_LOW (0.1) is applied at the higher levels and WEIGHT_HIGH (0.3) at the lower ones,
     * both in rankHint and in scaleByLevel.
     */
    public static final float WEIGHT_HIGH = 0.3f;
    public static final float WEIGHT_LOW  = 0.1f;

    private static final int MAX_STEPS = 1000;

    private static final int MIN_SAMPLES = 2;

    private static final int SEED_A = 47;
    private static final int SEED_B = 157;

    private static final int MIN_COUNT = 1;

    private static final int SCALE = 1<<10;

    private static final double SCALE_D = (double)SCALE;

    private static final double MIN_SCALE = 0.0009765625;

    private static final double HALF = 0.5;

    private static final double GROWTH = 1.0015000104904175;

    private static final double EXPONENT = 1.2000000476837158;

    private static final double LOW_FACTOR = 0.4000000059604645;

    private static final double HIGH_FACTOR = 0.6000000238418579;

    private static final int MAX_ITERATIONS = 8;

    private static final int BUCKETS = 0x100;

    final RefSnapshot linkIndex;

    public HintRanker(RefSnapshot linkIndex) {
        this.linkIndex = linkIndex;
    }

    /**
     * Ranks the hints of the given outputs.
     *
     * @param outputs the results to be ranked
     */
    public List rank(Set outputs) {
        // A single path has nothing to compare against, so its candidates and level are returned
        // unranked.
        if (outputs.isEmpty()) {
            return Collections.emptyList();
        } else if (outputs.size() == 1) {
            CommitPath output = (CommitPath)outputs.iterator().next();
            return Collections.singletonList(new RankedResult(output, output.getBranchCandidates(), output.getShelfProbability()));
        }

        Set nodes;
        boolean outstanding;

        nodes = buildNodes(outputs);

        // Each round stops early when no builder expands any further or when settle reports every
        // frontier covered; otherwise eight rounds cap the work.
        for (int i = 0; i < MAX_ITERATIONS; ++i) {
            outstanding = true;

            // If any builder's expand returns true, the round counts as still making progress.
            for (HistoryGraphBuilder restOutputNode : (Set<HistoryGraphBuilder>) nodes) {
                if (restOutputNode.expand()) {
                    outstanding = false;
                }
            }

            if (outstanding || settle(nodes)) {
                break;
            }
        }

        return collect(nodes);
    }

    private Set buildNodes(Set outputs) {
        Set outputNodes = new HashSet(outputs.size());

        for (CommitPath output : (Set<CommitPath>) outputs) {
            outputNodes.add(
                new HistoryGraphBuilder(this, output));
        }

        return outputNodes;
    }

    private boolean settle(Set outputNodes) {
        boolean settledNodes = true;

        for (HistoryGraphBuilder outputNode : (Set<HistoryGraphBuilder>) outputNodes) {
            // A builder without a frontier is skipped and does not block the overall result.
            if (outputNode.frontier == null) {
                continue;
            } else {
                boolean settled = true;

                for (DiffNode outputNodeHint : (Set<DiffNode>) outputNode.frontier) {
                    boolean hasSibling = false;

                    for (HistoryGraphBuilder outputSibling : (Set<HistoryGraphBuilder>) outputNodes) {
                        if (outputNode == outputSibling) {
                            continue;
                        }

                        // A frontier entry counts as covered when any other builder already
                        // contains its ref name; one uncovered entry keeps this builder open.
                        if (outputSibling.containsNode(outputNodeHint.getRefName())) {
                            hasSibling = true;
                            break;
                        }
                    }

                    if (!hasSibling) {
                        settled = false;
                    }
                }

                if (settled) {
                    // finish is called as soon as this builder's frontier is fully covered, even
                    // if other builders stay open in the same pass.
                    outputNode.finish();
                } else {
                    settledNodes = false;
                }
            }
        }

        return settledNodes;
    }

    private List collect(Set nodes) {
        List rankedOutputs = new ArrayList(nodes.size());

        for (HistoryGraphBuilder node : (Set<HistoryGraphBuilder>) nodes) {
            CommitPath rankedOutput = node.root;

            // Ranked candidates keep the original order, one per input candidate.
            List rankedOutputHints = new ArrayList(
                rankedOutput.getBranchCandidates().size());

            for (BranchCandidate outputHint : (List<BranchCandidate>) rankedOutput.getBranchCandidates()) {
                rankedOutputHints.add(
                    rankHint(outputHint, node, nodes));
            }

            ShelfLevel rankedOutputLevel = adjustLevel(
                rankedOutput.getShelfProbability());

            rankedOutputs.add(
                new RankedResult(rankedOutput, rankedOutputHints, rankedOutputLevel));
        }

        return rankedOutputs;
    }

    private BranchCandidate rankHint(BranchCandidate hint, HistoryGraphBuilder node, Set nodes) {
        // Siblings are the other builders whose root proposes the same branch, compared with
        // equals on the RefEntry.
        Set children = new HashSet(nodes.size());

        for (HistoryGraphBuilder sibling : (Set<HistoryGraphBuilder>) nodes) {
            if (node == sibling) {
                continue;
            }

            boolean isChild = false;

            for (BranchCandidate siblingHint : (List<BranchCandidate>) sibling.root.getBranchCandidates()) {
                if (hint.getBranch().equals(siblingHint.getBranch())) {
                    isChild = true;
                    break;
                }
            }

            if (isChild) {
                children.add(sibling);
            }
        }

        // No other path shares this branch, so only this path's own level decides the scale.
        if (children.isEmpty()) {
            // default behavior

            return scaleByLevel(hint, node.root.getShelfProbability());
        }

        List pairs = new ArrayList();

        for (HistoryGraphBuilder child : (Set<HistoryGraphBuilder>) children) {
            if (node == child) {
                continue;
            }

            pairs.addAll(
                findPairs(hint, node, child));
        }

        // The branch is shared, but no common entry has a parent for it on both sides, so the
        // candidate comes back unchanged.
        if (pairs.isEmpty()) {
            return hint;
        }

        ScoreAccumulator scoreTracker = new ScoreAccumulator();
        float scoreTrackerWeight = 0f;

        for (ScoredPair pair : (List<ScoredPair>) pairs) {
            scoreTracker.add(pair.getLevel());
            scoreTrackerWeight += pair.getScore();
        }

        // The level is an integer mean of the pair levels, and the score weight is the arithmetic
        // mean of the pair scores; for example, scores 0.8 and 0.4 give 0.6.
        ShelfLevel score = scoreTracker.average();

        // Branches are scaled by one tier only: a score of THREE_QUARTERS or above uses 0.1, a
        // score of HALF or above uses 0.3.
        if (hint.getBranch().isBranch()) {
            if (score.getPercent() >= ShelfLevel.THREE_QUARTERS.getPercent()) {
                hint = hint.scale(WEIGHT_LOW);
            } else if (score.getPercent() >= ShelfLevel.HALF.getPercent()) {
                hint = hint.scale(WEIGHT_HIGH);
            }
        }

        // After any branch tier scaling, the candidate is always scaled a second time by this
        // mean.
        scoreTrackerWeight /= (float)pairs.size();

        return hint.scale(scoreTrackerWeight);
    }

    private BranchCandidate scaleByLevel(BranchCandidate hint, ShelfLevel score) {
        // FULL or above gets 0.1, HALF up to FULL gets 0.3, and anything lower is left unscaled.
        if (score.getPercent() >= ShelfLevel.FULL.getPercent()) {
            hint = hint.scale(WEIGHT_LOW);
        } else if (score.getPercent() >= ShelfLevel.HALF.getPercent()) {
            hint = hint.scale(WEIGHT_HIGH);
        }

        return hint;
    }

    private ShelfLevel adjustLevel(ShelfLevel outputLevel) {
        // Returns the level as given; collect still routes every level through here.
        return outputLevel;
    }

    private List findPairs(BranchCandidate hint, HistoryGraphBuilder node, HistoryGraphBuilder child) {
        List pairs = new ArrayList();

        for (Map.Entry nodeHintEntry : (Set<Map.Entry>) node.nodes.entrySet()) {
            ObjectRef nodeHint = (ObjectRef)nodeHintEntry.getKey();
            CommitNode nodeHintInfo = (CommitNode)nodeHintEntry.getValue();

            // Keys are looked up by equals and hashCode of ObjectRef, so only entries present in
            // both builders' maps can pair up.
            CommitNode childHintInfo = (CommitNode)child.nodes.get(nodeHint);

            if (childHintInfo == null) {
                // not a common hint
                continue;
            }

            RefEntry branch = hint.getBranch();

            // Both sides need a parent for the branch. The pair puts this node's entry first and
            // the sibling's second, and ScoredPair treats the two positions differently.
            if (nodeHintInfo.hasParentFor(branch) &&
                childHintInfo.hasParentFor(branch)) {

                pairs.add(
                    new ScoredPair(this, branch, nodeHintInfo, childHintInfo));
            }
        }

        return pairs;
    }

}

package org.tmatesoft.translator.suggest;

import app.repo.ops.ObjectRef;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.tmatesoft.translator.hint.BranchRef;
import org.tmatesoft.translator.hint.HintOutput;
import org.tmatesoft.translator.hint.HintSource;
import org.tmatesoft.translator.hint.ObjectHint;
import org.tmatesoft.translator.hint.score.ScoredHint;

/**
 * Ranks hint outputs against each other by the hints they share.
 */
public class HintRanker {

    /**
     * Multipliers applied to hint scores, not relevance levels; despite the names, LOW is the
     * stronger reduction.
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

    final HintSource source;

    public HintRanker(HintSource source) {
        this.source = source;
    }

    /**
     * Ranks the hints of the given outputs.
     *
     * @param outputs the results to be ranked
     */
    public List rank(Set outputs) {
        // With fewer than two outputs there is nothing to compare against, so a single output is
        // returned with its own hints and level.
        if (outputs.isEmpty()) {
            return Collections.emptyList();
        } else if (outputs.size() == 1) {
            HintOutput output = (HintOutput)outputs.iterator().next();
            return Collections.singletonList(new RankedResult(output, output.getHints(), output.getLevel()));
        }

        Set nodes;
        boolean outstanding;

        nodes = buildNodes(outputs);

        // Runs at most MAX_ITERATIONS passes, stopping early when every node is resolved or a pass
        // settles them all.
        for (int i = 0; i < MAX_ITERATIONS; ++i) {
            outstanding = true;

            for (RankNode restOutputNode : (Set<RankNode>) nodes) {
                if (restOutputNode.isUnresolved()) {
                    // outstanding stays true only if no node is unresolved.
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

        for (HintOutput output : (Set<HintOutput>) outputs) {
            outputNodes.add(
                new RankNode(this, output));
        }

        return outputNodes;
    }

    /**
     * A node resolves once every object hint it holds is also seen by some other node; nodes
     * without object hints are skipped and do not block settling.
     */
    private boolean settle(Set outputNodes) {
        boolean settledNodes = true;

        for (RankNode outputNode : (Set<RankNode>) outputNodes) {
            if (outputNode.objectHints == null) {
                continue;
            } else {
                boolean settled = true;

                for (ObjectHint outputNodeHint : (Set<ObjectHint>) outputNode.objectHints) {
                    boolean hasSibling = false;

                    for (RankNode outputSibling : (Set<RankNode>) outputNodes) {
                        if (outputNode == outputSibling) {
                            continue;
                        }

                        if (outputSibling.isSibling(outputNodeHint.getObject())) {
                            hasSibling = true;
                            break;
                        }
                    }

                    if (!hasSibling) {
                        settled = false;
                    }
                }

                if (settled) {
                    outputNode.resolve();
                } else {
                    settledNodes = false;
                }
            }
        }

        return settledNodes;
    }

    private List collect(Set nodes) {
        List rankedOutputs = new ArrayList(nodes.size());

        for (RankNode node : (Set<RankNode>) nodes) {
            HintOutput rankedOutput = node.output;

            List rankedOutputHints = new ArrayList(
                rankedOutput.getHints().size());

            for (ScoredHint outputHint : (List<ScoredHint>) rankedOutput.getHints()) {
                rankedOutputHints.add(
                    rankHint(outputHint, node, nodes));
            }

            Relevance rankedOutputLevel = adjustLevel(
                rankedOutput.getLevel());

            rankedOutputs.add(
                new RankedResult(rankedOutput, rankedOutputHints, rankedOutputLevel));
        }

        return rankedOutputs;
    }

    private ScoredHint rankHint(ScoredHint hint, RankNode node, Set nodes) {
        Set children = new HashSet(nodes.size());

        for (RankNode sibling : (Set<RankNode>) nodes) {
            if (node == sibling) {
                continue;
            }

            boolean isChild = false;

            for (ScoredHint siblingHint : (List<ScoredHint>) sibling.output.getHints()) {
                if (hint.getBranch().equals(siblingHint.getBranch())) {
                    isChild = true;
                    break;
                }
            }

            if (isChild) {
                children.add(sibling);
            }
        }

        // If no other output shares this branch, the hint is scaled by its own output's level
        // alone.
        if (children.isEmpty()) {
            // default behavior

            return scaleByLevel(hint, node.output.getLevel());
        }

        List pairs = new ArrayList();

        for (RankNode child : (Set<RankNode>) children) {
            if (node == child) {
                continue;
            }

            pairs.addAll(
                findPairs(hint, node, child));
        }

        if (pairs.isEmpty()) {
            return hint;
        }

        ScoreAccumulator scoreTracker = new ScoreAccumulator();
        float scoreTrackerWeight = 0f;

        for (ScoredPair pair : (List<ScoredPair>) pairs) {
            scoreTracker.add(pair.getLevel());
            scoreTrackerWeight += pair.getScore();
        }

        Relevance score = scoreTracker.average();

        // Primary branches can be scaled twice: a score of HIGH or above also meets MEDIUM, so the
        // result is hint * 0.1 * 0.3.
        if (hint.getBranch().isPrimary()) {
            if (score.getValue() >= Relevance.HIGH.getValue()) {
                hint = hint.scale(WEIGHT_LOW);
            }
            if (score.getValue() >= Relevance.MEDIUM.getValue()) {
                hint = hint.scale(WEIGHT_HIGH);
            }
        }

        // The final factor is the mean pair score; for example, pair scores 1.0 and 0.5 scale the
        // hint by 0.75.
        scoreTrackerWeight /= (float)pairs.size();

        return hint.scale(scoreTrackerWeight);
    }

    private ScoredHint scaleByLevel(ScoredHint hint, Relevance score) {
        if (score.getValue() >= Relevance.HIGHEST.getValue()) {
            hint = hint.scale(WEIGHT_LOW);
        } else if (score.getValue() >= Relevance.MEDIUM.getValue()) {
            hint = hint.scale(WEIGHT_HIGH);
        }

        return hint;
    }

    private Relevance adjustLevel(Relevance outputLevel) {
        return outputLevel;
    }

    /**
     * Pairs are formed only for profile keys both nodes share, and only when both profiles cover
     * the hint's branch.
     */
    private List findPairs(ScoredHint hint, RankNode node, RankNode child) {
        List pairs = new ArrayList();

        for (Map.Entry nodeHintEntry : (Set<Map.Entry>) node.profiles.entrySet()) {
            ObjectRef nodeHint = (ObjectRef)nodeHintEntry.getKey();
            HintProfile nodeHintInfo = (HintProfile)nodeHintEntry.getValue();

            HintProfile childHintInfo = (HintProfile)child.profiles.get(nodeHint);

            if (childHintInfo == null) {
                // not a common hint
                continue;
            }

            BranchRef branch = hint.getBranch();

            if (nodeHintInfo.covers(branch) &&
                childHintInfo.covers(branch)) {

                pairs.add(
                    new ScoredPair(this, branch, nodeHintInfo, childHintInfo));
            }
        }

        return pairs;
    }

}

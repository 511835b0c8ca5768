/*
 * Reads branch names from merge commit messages and turns the last one chosen along a walk into a
 * single branch candidate. createSource parses a message only when childCount is above one. It
 * records the merged branch, the target branch and whether the message has the "merge ... of ..."
 * form. processStep writes into a MergeMessageState, and findLinks and getLevel read it back; the
 * merge-hint and terminal callbacks do nothing.
 */
package org.tmatesoft.translator.suggest;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.tmatesoft.translator.commitgraph.BranchKeyProvider;
import org.tmatesoft.translator.commitgraph.NodeInfo;
import org.tmatesoft.translator.commitgraph.RefType;
import org.tmatesoft.translator.commitgraph.ResultSource;
import org.tmatesoft.translator.commitgraph.SourceKind;
import org.tmatesoft.translator.change.BranchCandidate;
import org.tmatesoft.translator.change.Rating;
import org.tmatesoft.translator.change.RegexExtractor;
import org.tmatesoft.translator.sync.RepositoryContext;
import app.repo.ops.BranchName;

public class MergeMessageProcessor implements HistoryProcessor {

    /**
     * The number given to each extractor lines up with the last ({branch}) group as written,
     * counting parenthesized groups from the left: here (remote-tracking )? is 1, the repeated
     * prefix is 2 and the branch is 3.
     */
    private static final RegexExtractor MERGED_BRANCH_PATTERN = BranchCandidate.createExtractor("^ *merged? (remote-tracking )?branch ['\"]?({branch}/)*({branch})['\"]?(\\s|\\z)", 3);
    private static final RegexExtractor BRANCH_MERGED_PATTERN = BranchCandidate.createExtractor("^ *merged? ['\"]?({branch}/)*({branch})['\"]? (remote-tracking )?branch(\\s|\\z)", 2);
    private static final RegexExtractor BRANCH_FIRST_PATTERN = BranchCandidate.createExtractor("^ *(remote-tracking )?branch ['\"]?({branch}/)*({branch})['\"]? merged?(\\s|\\z)", 3);
    /**
     * The into forms also match a source branch but capture only the branch after into, hence
     * group 4.
     */
    private static final RegexExtractor MERGED_INTO_PATTERN = BranchCandidate.createExtractor("^ *merged? (remote-tracking )?branch ['\"]?({branch}/)*{branch}['\"]? into ['\"]?({branch}/)*({branch})['\"]?(\\s|\\z)", 4);
    private static final RegexExtractor MERGED_BRANCH_INTO_PATTERN = BranchCandidate.createExtractor("^ *merged? ['\"]?({branch}/)*{branch}['\"]? (remote-tracking )?branch into ['\"]?({branch}/)*({branch})['\"]?(\\s|\\z)", 4);
    private static final RegexExtractor BRANCH_INTO_PATTERN = BranchCandidate.createExtractor("^ *(remote-tracking )?branch ['\"]?({branch}/)*{branch}['\"]? merged? into ['\"]?({branch}/)*({branch})['\"]?(\\s|\\z)", 4);
    /**
     * This form is also the last of the merged patterns and the sole test in isDefaultTarget.
     */
    private static final RegexExtractor MERGE_OF_PATTERN = BranchCandidate.createExtractor("^ *merge (remote-tracking )?branch ['\"]?({branch}/)*({branch})['\"]? of .+", 3);

    private final RepositoryContext context;

    public MergeMessageProcessor(RepositoryContext context) {
        this.context = context;
    }

    public SourceKind getType() {
        return SourceKind.MERGE_COMMIT_MESSAGE;
    }

    public ResultSource createSource(NodeInfo info, int childCount) {
        if (childCount > 1) {
            String mergedBranch = extractMergedBranch(info.getMessage());
            String targetBranch = extractTargetBranch(info.getMessage());
            boolean defaultTarget = isDefaultTarget(info.getMessage());
            // A message that yields none of the three gives no source, the same as a commit with
            // one child or none.
            if (mergedBranch != null || targetBranch != null || defaultTarget) {
                return new MergeMessageResult(mergedBranch, targetBranch, defaultTarget);
            }
            return null;
        }
        return null;
    }

    public BranchKeyProvider createState() {
        return new MergeMessageState();
    }

    public void processStep(BranchKeyProvider state, ProcessingStep step) {
        ResultSource source = step.getSource();
        if (source == null) {
            return;
        }
        // Only steps with more than one link are used, and a later step overwrites the message set
        // by an earlier one.
        if (step.getLinkCount() > 1) {
            MergeMessageState mergeState = (MergeMessageState) state;
            MergeMessageResult result = (MergeMessageResult) source;
            // With one branch, only a message without the of form names the merged branch. With no
            // branch, the merged branch is used for the of form and the target branch otherwise,
            // and the merged flag mirrors the of form. Two or more branches leave the state
            // unchanged.
            if (step.getBranchCount() == 1 && !result.isDefaultTarget()) {
                mergeState.setMessage(result.getMergedBranch());
            }
            if (step.getBranchCount() == 0 && result.isDefaultTarget()) {
                mergeState.setMessage(result.getMergedBranch());
            }
            if (step.getBranchCount() == 0 && !result.isDefaultTarget()) {
                mergeState.setMessage(result.getTargetBranch());
            }
            if (step.getBranchCount() == 0) {
                mergeState.setMerged(result.isDefaultTarget());
            }
        }
    }

    public void processMerge(BranchKeyProvider state, HintPair hint) {
        // no-op
    }

    public void processTerminal(BranchKeyProvider state, TerminalStep step) {
        // no-op
    }

    public String extractMergedBranch(String message) {
        if (message == null) {
            return null;
        }
        // Patterns are tried in list order, and the first non-null extraction wins.
        List patterns = mergedPatterns();
        for (Iterator i = patterns.iterator(); i.hasNext();) {
            RegexExtractor matcher = (RegexExtractor) i.next();
            String branch = matcher.extract(message);
            if (branch != null) {
                return branch;
            }
        }
        return null;
    }

    public String extractTargetBranch(String message) {
        if (message == null) {
            return null;
        }
        List intoPatterns = intoPatterns();
        for (Iterator i = intoPatterns.iterator(); i.hasNext();) {
            RegexExtractor matcher = (RegexExtractor) i.next();
            String branch = matcher.extract(message);
            if (branch != null) {
                return branch;
            }
        }
        // A message that names only a merged branch has no explicit target. It falls back to
        // master when the context has a fetch binding for master, and otherwise to null, without
        // trying the remaining patterns.
        List mergedPatterns = mergedPatterns();
        for (Iterator i = mergedPatterns.iterator(); i.hasNext();) {
            RegexExtractor matcher = (RegexExtractor) i.next();
            String branch = matcher.extract(message);
            if (branch != null) {
                if (context.hasFetchBinding(BranchName.MASTER)) {
                    return BranchName.MASTER.getBranchName();
                }
                return null;
            }
        }
        return null;
    }

    /**
     * True only for the "merge branch X of ..." form; a null message gives false.
     */
    boolean isDefaultTarget(String message) {
        if (message == null) {
            return false;
        }
        RegexExtractor matcher = mergeOfPattern();
        return matcher.matches(message);
    }

    private List mergedPatterns() {
        return Arrays.asList(new RegexExtractor[]{MERGED_BRANCH_PATTERN, BRANCH_MERGED_PATTERN, BRANCH_FIRST_PATTERN, MERGE_OF_PATTERN});
    }

    private List intoPatterns() {
        return Arrays.asList(new RegexExtractor[]{MERGED_INTO_PATTERN, MERGED_BRANCH_INTO_PATTERN, BRANCH_INTO_PATTERN});
    }

    private RegexExtractor mergeOfPattern() {
        return MERGE_OF_PATTERN;
    }

    /**
     * The level is ignored. A merged state or a missing message gives an empty list, so a
     * no-branch step with the of form yields nothing here. Otherwise the result is one branch
     * candidate at modification rating, if BranchCandidate.create returns one.
     */
    public List findLinks(BranchKeyProvider state, ShelfLevel level) {
        MergeMessageState mergeState = (MergeMessageState) state;
        String message = mergeState.getMessage();
        if (message == null) {
            return Collections.emptyList();
        }
        if (mergeState.isMerged()) {
            return Collections.emptyList();
        }
        BranchCandidate candidate = BranchCandidate.create(message, RefType.BRANCH, Rating.MODIFICATION_RATING, context);
        if (candidate == null) {
            return Collections.emptyList();
        }
        return Collections.singletonList(candidate);
    }

    /**
     * Merged states report FULL and all others TEN_PERCENT, whether or not a message was set.
     */
    public ShelfLevel getLevel(BranchKeyProvider state) {
        return ((MergeMessageState) state).isMerged() ? ShelfLevel.FULL : ShelfLevel.TEN_PERCENT;
    }

}

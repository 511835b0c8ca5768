/*
 * Reads a branch name from a commit-message prefix such as "[tag] name: text" and wraps it in a
 * BranchPatternHint. findBranch extracts the prefix and resolves it against the repository
 * context. It returns the short name only if a BranchCandidate could be built from it. The
 * provider reports itself as disabled, with a threshold of 0.75.
 */
package org.tmatesoft.translator.suggest;

import org.tmatesoft.translator.change.BranchCandidate;
import org.tmatesoft.translator.change.Rating;
import org.tmatesoft.translator.change.RegexExtractor;
import org.tmatesoft.translator.commitgraph.NodeInfo;
import org.tmatesoft.translator.commitgraph.RefType;
import org.tmatesoft.translator.commitgraph.SourceKind;

import org.tmatesoft.translator.sync.RepositoryContext;

/**
 * Provider for hints based on the change branch details in the commit message.
 */
public class BranchHintProvider extends AbstractHistoryProcessor {

    /**
     * Leading spaces and an optional bracketed word tag are skipped; group 2, the {branch} part,
     * must be followed by ": ".
     */
    private static final RegexExtractor BRANCH_PATTERN = BranchCandidate.createExtractor("^ *(\\[\\w+\\] *)?({branch}): .*", 2);

    private static final float WEIGHT = 0.75f;

    public BranchHintProvider(RepositoryContext query) {
        super(query);
    }

    @Override
    public SourceKind getType() {
        return SourceKind.MESSAGE_PREFIX;
    }

    @Override
    public LinkSource createSource(NodeInfo commit, int offset) {
        // A message without the prefix, or whose prefix names no resolvable branch, gives null, so
        // no source is produced.
        String branch = findBranch(
            commit.getMessage());

        if (branch == null) {
            return null;
        }

        return new BranchPatternHint(branch);
    }

    public String findBranch(String message) {
        String gitBranch = branchPattern().extract(message);

        if (gitBranch != null) {
            // Rating.ZERO is enough here because only the short name of this candidate is kept;
            // the rated candidate is built later by BranchPatternHint.findLinks.
            BranchCandidate gitPrefix = BranchCandidate.create(
                gitBranch, RefType.BRANCH, Rating.ZERO,
                getQuery());

            if (gitPrefix != null) {
                return gitPrefix.getBranch().getShortName();
            }
        }

        return null;
    }

    private RegexExtractor branchPattern() {
        return BRANCH_PATTERN;
    }

    @Override
    protected float getThreshold() {
        return WEIGHT;
    }

    @Override
    protected boolean isEnabled() {
        return false;
    }

}

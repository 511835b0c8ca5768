package org.tmatesoft.translator.suggest;

import org.tmatesoft.translator.hint.CommitInfo;
import org.tmatesoft.translator.hint.HintType;
import org.tmatesoft.translator.hint.RefKind;
import org.tmatesoft.translator.hint.score.MessagePattern;
import org.tmatesoft.translator.hint.score.Score;
import org.tmatesoft.translator.hint.score.ScoredHint;
import org.tmatesoft.translator.sync.RepositoryContext;

/**
 * Provider for hints based on the change branch details in the commit message.
 */
public class BranchHintProvider extends CommitHintProvider {

    /**
     * Matches messages like "[tag] name: text", with an optional bracketed word; group 2 holds the
     * branch name.
     */
    private static final MessagePattern BRANCH_PATTERN = ScoredHint.compilePattern("^ *(\\[\\w+\\] *)?({branch}): .*", 2);

    private static final float WEIGHT = 0.75f;

    public BranchHintProvider(RepositoryContext query) {
        super(query);
    }

    @Override
    public HintType getType() {
        return HintType.MESSAGE_PREFIX;
    }

    @Override
    public CommitHint createHint(CommitInfo commit, int offset) {
        String branch = findBranch(
            commit.getMessage());

        if (branch == null) {
            return null;
        }

        return new BranchPatternHint(branch);
    }

    public String findBranch(String message) {
        // The extracted name counts only if it resolves to a branch in the context, and the
        // resolved branch name is returned.
        String gitBranch = branchPattern().extract(message);

        if (gitBranch != null) {
            ScoredHint gitPrefix = ScoredHint.fromName(
                gitBranch, RefKind.BRANCH, Score.MINIMUM,
                getContext());

            if (gitPrefix != null) {
                return gitPrefix.getBranch().getName();
            }
        }

        return null;
    }

    private MessagePattern branchPattern() {
        return BRANCH_PATTERN;
    }

    @Override
    protected float getWeight() {
        return WEIGHT;
    }

    @Override
    protected boolean isIdentityBased() {
        // Hints come from message text rather than author identity.
        return false;
    }

}

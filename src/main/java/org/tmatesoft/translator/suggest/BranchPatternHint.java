package org.tmatesoft.translator.suggest;

import java.util.Collections;
import java.util.List;

import org.tmatesoft.translator.hint.HintType;
import org.tmatesoft.translator.hint.RefKind;
import org.tmatesoft.translator.hint.score.Score;
import org.tmatesoft.translator.hint.score.ScoredHint;
import org.tmatesoft.translator.sync.RepositoryContext;

/**
 * A commit hint carrying a branch name taken from a message prefix; equality and hashing use the
 * name only, so equal names count as one key in maps.
 */
class BranchPatternHint implements CommitHint {

    private final String pattern;

    BranchPatternHint(String pattern) {
        this.pattern = pattern;
    }

    public HintType getType() {
        return HintType.MESSAGE_PREFIX;
    }

    public List getHints(RepositoryContext context) {
        ScoredHint hint = ScoredHint.fromName(
            pattern, RefKind.BRANCH, Score.MESSAGE_PREFIX,
            context);

        // The name may not resolve to a branch in this context, in which case the hint yields
        // nothing.
        if (hint == null) {
            return Collections.emptyList();
        }

        return Collections.singletonList(hint);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        BranchPatternHint that = (BranchPatternHint)o;
        return pattern.equals(that.pattern);
    }

    @Override
    public int hashCode() {
        return pattern.hashCode();
    }

}

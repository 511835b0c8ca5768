/*
 * Holds a resolved branch short name and, when asked, rebuilds it as a BranchCandidate with the
 * modification rating against the given context. Equality and hash depend only on that name, so
 * equal names act as one hint in sets and as map keys.
 */
package org.tmatesoft.translator.suggest;

import org.tmatesoft.translator.change.BranchCandidate;
import org.tmatesoft.translator.change.Rating;
import org.tmatesoft.translator.commitgraph.RefType;
import org.tmatesoft.translator.commitgraph.SourceKind;

import java.util.Collections;
import java.util.List;

import org.tmatesoft.translator.sync.RepositoryContext;

class BranchPatternHint implements LinkSource {

    private final String pattern;

    BranchPatternHint(String pattern) {
        this.pattern = pattern;
    }

    public SourceKind getResult() {
        return SourceKind.MESSAGE_PREFIX;
    }

    public List findLinks(RepositoryContext context) {
        // create may return null when the name does not resolve in this context, giving an empty
        // list; otherwise the list holds exactly one candidate.
        BranchCandidate hint = BranchCandidate.create(
            pattern, RefType.BRANCH, Rating.MODIFICATION_RATING,
            context);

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
        // pattern must be non-null for equals and hashCode to work; BranchHintProvider only builds
        // hints from non-null names.
        return pattern.equals(that.pattern);
    }

    @Override
    public int hashCode() {
        return pattern.hashCode();
    }

}

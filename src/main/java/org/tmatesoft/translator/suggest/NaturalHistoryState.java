/*
 * State for the natural-history kind: package-visible offsets, an end flag and an anchor entry
 * with no logic here, plus a lazily built list of branch candidates.
 */
package org.tmatesoft.translator.suggest;

import java.util.ArrayList;
import java.util.List;

import org.tmatesoft.translator.commitgraph.BranchKeyProvider;
import org.tmatesoft.translator.commitgraph.RefEntry;
import org.tmatesoft.translator.commitgraph.SourceKind;
import org.tmatesoft.translator.change.BranchCandidate;

class NaturalHistoryState implements BranchKeyProvider {

    int startOffset;
    int endOffset;
    boolean reachedEnd = false;
    RefEntry anchor;
    private List links;

    public SourceKind getKey() {
        return SourceKind.NATURAL_HISTORY;
    }

    /**
     * The list is created on first use and returned live, so addLink and callers append to the
     * same list.
     */
    public List getLinks() {
        if (links == null) {
            links = new ArrayList();
        }
        return links;
    }

    final void addLink(BranchCandidate candidate) {
        getLinks().add(candidate);
    }

}

package org.tmatesoft.translator.core.rules;

import org.tmatesoft.translator.b.selection.TailNode;
import org.tmatesoft.translator.commitgraph.GraphQuery;

/**
 * Passes unless the context holds the commit's ref as unmodified, since a ref the push leaves in
 * place cannot take a new commit.
 */
public class NotExcludedRule implements RefRule {

    public boolean accept(TailNode commitRef, GraphQuery context) {
        if (context.contains(commitRef.getPrimaryBranch())) {
            return false;
        }

        return true;
    }

}

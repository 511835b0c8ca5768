package org.tmatesoft.translator.core.filters;

import org.tmatesoft.translator.b.selection.AbstractTailNode;
import org.tmatesoft.translator.b.selection.TailNode;
import org.tmatesoft.translator.change.CachingNodeResolver;
import org.tmatesoft.translator.commitgraph.GraphQuery;

/**
 * Returns the tail node a commit maps to, or null when the commit is not matched.
 */
public interface CommitFilterFactory {

    TailNode createNode(AbstractTailNode commit, GraphQuery context, CachingNodeResolver syncOptions);

}

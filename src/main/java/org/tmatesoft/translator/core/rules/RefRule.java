/*
 * Yes/no check on a tail node's ref within a graph query context.
 */
package org.tmatesoft.translator.core.rules;

import org.tmatesoft.translator.b.selection.TailNode;
import org.tmatesoft.translator.commitgraph.GraphQuery;

public interface RefRule {

    boolean accept(TailNode commitRef, GraphQuery context);

}

/*
 * Read-only view of a commit path: its ends, ordered nodes, parent index, branch candidates and
 * shelf level, plus a membership test.
 */
package org.tmatesoft.translator.commitgraph;

import java.util.List;

import org.tmatesoft.translator.suggest.ShelfLevel;

public interface CommitPath
{

	public abstract DiffNode getFirstNode();

	public abstract int getIndex();

	public abstract DiffNode getLastNode();

	public abstract List getNodes();

	public abstract List getBranchCandidates();

	public abstract ShelfLevel getShelfProbability();

	public abstract boolean containsNode(DiffNode node);
}

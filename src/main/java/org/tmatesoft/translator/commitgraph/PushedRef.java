/*
 * Value pairing a Branch with a long offset; equals and hashCode use both, and toString prints
 * pushed(branch@offset).
 */
package org.tmatesoft.translator.commitgraph;

import app.repo.ops.Branch;

public class PushedRef
{

	public PushedRef(Branch repoInfo, long offset) {
		tree = repoInfo;
		this.offset = offset;
	}

	public Branch getTree() {
		return tree;
	}

	public long getOffset()
	{
		return offset;
	}


	public boolean equals(Object o)
	{
		if(this == o)
			return true;
		if(o == null || getClass() != o.getClass())
			return false;
		PushedRef complex = (PushedRef)o;
		if(offset != complex.offset)
			return false;
		return tree.equals(complex.tree);
	}

	public int hashCode()
	{
		int result = tree.hashCode();
		// Folds the offset's halves, as Long.hashCode does.
		result = 31 * result + (int)(offset ^ offset >>> 32);
		return result;
	}

	public String toString()
	{
		return (new StringBuilder()).append("pushed(").append(tree).append("@").append(offset).append(')').toString();
	}

	private final Branch tree;
	private final long offset;
}

/*
 * Names the revision a git command acts on: either a branch (tree) or a commit object, chosen by
 * the constructor, so at most one field is set. isTree and isCommit report which one is present.
 * Each getter requires its own field to be non-null, and DEFAULT targets master.
 */
package app.soldevel;

import app.repo.ops.BranchName;
import app.repo.ops.ObjectRef;

public class RevisionTarget {
	
	public static final RevisionTarget DEFAULT = new RevisionTarget(BranchName.MASTER);
	
	private final BranchName treeTarget;
	private final ObjectRef commitTarget;
	
	public RevisionTarget(BranchName treeName) {
		this.treeTarget = treeName;
		this.commitTarget = null;
	}
	
	public RevisionTarget(ObjectRef revs) {
		this.treeTarget = null;
		this.commitTarget = revs;
	}
	
	/**
	 * @return true for a commit, false for a tree
	 */
	public boolean isCommit() {
		return commitTarget != null;
	}

	public boolean isTree() {
		return treeTarget != null;
	}

	public BranchName getTree() {
		Check.requireNonNull(treeTarget);
		return treeTarget;
	}
	
	public ObjectRef getCommit() {
		Check.requireNonNull(commitTarget);
		return commitTarget;
	}

	public String getName() {
		// The branch name is used when present, otherwise the commit ref's toString. getLabel
		// returns the same text.
		return (treeTarget != null) 
				? treeTarget.getName(): commitTarget.toString();
	}

	public String toString() {
		return getName();
	}
	
	public String getLabel() {
		return (treeTarget != null) 
			? treeTarget.getName(): commitTarget.toString();
	}

}

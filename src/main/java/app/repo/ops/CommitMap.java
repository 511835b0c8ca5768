package app.repo.ops;

import app.soldevel.RevisionTarget;
import app.errors.RepoException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * In-memory commit rewrite state: commit replacements, marked (done) commits, the stack of commits
 * still to rewrite, the applying flag, the target HEAD is reset to at the end, and the parent
 * pairs a rewrite drops.
 */
public class CommitMap implements Request {
	protected final Map<ObjectRef, ObjectRef> mappings = new HashMap<ObjectRef, ObjectRef>();
	protected final Set<ObjectRef> set = new HashSet<ObjectRef>();
	protected final List<ObjectRef> stack = new ArrayList<ObjectRef>();
	/**
	 * Pairs are ordered lists, so (a, b) and (b, a) are different entries.
	 */
	private final Set<List<ObjectRef>> skippedParents = new HashSet<List<ObjectRef>>();
	protected boolean merging;
	protected RevisionTarget head;

	public CommitMap() {
	}

	/**
	 * Starts a rewrite that replaces commit by its new parent-side commit: commit itself is done,
	 * and every commit of heads is queued so whatever descends from commit is rewritten.
	 */
	public CommitMap(ObjectRef commit, ObjectRef replacement, Collection heads) {
		// Marked done right away, so if commit is also among heads it is dropped when it reaches
		// the top of the stack.
		replace(commit, replacement);
		markCommit(commit);
		for (Iterator it = heads.iterator(); it.hasNext();) {
			addCommit((ObjectRef) it.next());
		}
	}

	/**
	 * mapCommit and findCommit read the same map; both return null for an unmapped commit.
	 */
	public ObjectRef mapCommit(ObjectRef commitId) {
		return mappings.get(commitId);
	}

	public ObjectRef findCommit(ObjectRef commitId) {
		return mappings.get(commitId);
	}

	public boolean isSame(ObjectRef first, ObjectRef second) {
		return skippedParents.contains(pair(first, second));
	}

	/**
	 * link and replace write the same map, and a later put for the same commit overrides the
	 * earlier one.
	 */
	public void link(ObjectRef commitId, ObjectRef parentId) {
		mappings.put(commitId, parentId);
	}

	public void replace(ObjectRef sourceCommit, ObjectRef targetCommit) {
		mappings.put(sourceCommit, targetCommit);
	}

	/**
	 * Order matters: isSame must be asked with the pair in the same order.
	 */
	public void relink(ObjectRef commitId, ObjectRef parentId) {
		skippedParents.add(pair(commitId, parentId));
	}

	public boolean hasCommit(ObjectRef commitId) throws RepoException {
		return set.contains(commitId);
	}

	public void markCommit(ObjectRef commitId) {
		set.add(commitId);
	}

	/**
	 * Unlike rollback, this also forgets replacements, marks, dropped pairs and the reset target.
	 */
	public void reset() {
		mappings.clear();
		set.clear();
		stack.clear();
		skippedParents.clear();
		merging = false;
		head = null;
	}

	/**
	 * Last added is first out: returns the newest queued commit not yet done, or null.
	 */
	public ObjectRef getHead() {
		dropDone();
		return stack.isEmpty() ? null : stack.get(stack.size() - 1);
	}

	public void addCommit(ObjectRef commitId) {
		stack.add(commitId);
	}

	public void finish() throws RepoException {
	}

	/**
	 * setDone and isDirty share one flag.
	 */
	public void setDone(boolean isDone) {
		merging = isDone;
	}

	/**
	 * Ends the sequence; the replacements and the reset target stay readable.
	 */
	public void rollback() {
		// Marks and replacements stay, so getCommits and mapCommit still answer afterwards.
		stack.clear();
		merging = false;
	}

	public boolean isEmpty() {
		dropDone();
		return stack.isEmpty();
	}

	public boolean isDirty() {
		return merging;
	}

	public RevisionTarget getLock() {
		return head;
	}

	public void setLock(RevisionTarget lockedId) {
		head = lockedId;
	}

	public Collection getCommits() {
		// A copy, so changes to it leave the mappings as they are.
		return new ArrayList<ObjectRef>(mappings.keySet());
	}

	// Commits marked since they were queued are not rewritten again.
	private void dropDone() {
		// Pops from the top only. A done commit under one not yet done stays until everything
		// above it is removed.
		while (!stack.isEmpty() && set.contains(stack.get(stack.size() - 1))) {
			stack.remove(stack.size() - 1);
		}
	}

	private static List<ObjectRef> pair(ObjectRef first, ObjectRef second) {
		List<ObjectRef> pair = new ArrayList<ObjectRef>(2);
		pair.add(first);
		pair.add(second);
		return pair;
	}
}

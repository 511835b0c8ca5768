/*
 * Maps each branch slice to its commit list and a start offset, which defaults to 0. addSlice
 * stores the given list without copying and replaces any earlier entry for that name.
 */
package app.history.graph;

import app.repo.ops.BranchName;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PushableSliceMap {
	private final Map commitsBySlice = new HashMap();
	private final Map offsetsBySlice = new HashMap();
	
	public Set getSlices() {
		return commitsBySlice.keySet();
	}
	
	/**
	 * Returns a read-only view, or an empty list for an unknown slice, whereas findCommits returns
	 * the stored list itself or null.
	 */
	public List getCommits(BranchName name) {
		List result = findCommits(name);
		if (result == null) {
			return Collections.emptyList();
		}
		else {
			return Collections.unmodifiableList(result);
		}
	}
	
	public List findCommits(BranchName name) {
		List result = (List) commitsBySlice.get(name);
		if (result == null) {
			return null;
		}
		else {
			return result;
		}
	}
	
	public void addSlice(BranchName name, List commits, int offset) {
		commitsBySlice.put(name, commits);
		offsetsBySlice.put(name,  Integer.valueOf(offset));
	}
	
	public int getOffset(BranchName name) {
		Integer result = (Integer) offsetsBySlice.get(name);
		return (result == null) ? 0 : result.intValue();
	}
}

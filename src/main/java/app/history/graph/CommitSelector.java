/*
 * Contract for picking per-branch commit slices: given branch names and a map from branch to skip
 * count, return a PushableSliceMap.
 */
package app.history.graph;

import app.errors.RepoException;

import java.util.Collection;
import java.util.Map;

public interface CommitSelector {
    public abstract PushableSliceMap select(Collection collection, Map map) throws RepoException;
}

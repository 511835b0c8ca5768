/*
 * Strategy that orders a list of paths given an old and a new entry; two shared instances are
 * exposed as constants.
 */
package app.bridge.fetch;

import app.repo.ops.ObjectRef;

import java.util.List;

public interface MergeHandler {

    public static final MergeHandler PREFERRED = new PreferredPairOrdering();
    public static final MergeHandler NATURAL = new NaturalPairOrdering();

    public List order (ObjectRef oldEntry, ObjectRef newEntry, List paths);
}

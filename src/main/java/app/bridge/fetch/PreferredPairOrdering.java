/*
 * Builds a list holding at most one of the two refs, followed by the rest.
 */
package app.bridge.fetch;

import java.util.ArrayList;
import java.util.List;

import app.repo.ops.ObjectRef;

class PreferredPairOrdering implements MergeHandler {

    /**
     * With both refs set, pa is dropped: pa A, pb B and rest [C] give [B, C].
     */
    public List order(ObjectRef pa, ObjectRef pb, List rest) {
        List ret = new ArrayList();
        // take pb if it exists, otherwise pa
        if (pb != null) {
            ret.add(pb);
        } else if (pa != null) {
            ret.add(pa);
        }
        ret.addAll(rest);
        return ret;
    }

}

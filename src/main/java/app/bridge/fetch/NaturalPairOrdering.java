/*
 * Builds an ordered list: the two given refs first, then the rest.
 */
package app.bridge.fetch;

import java.util.ArrayList;
import java.util.List;

import app.repo.ops.ObjectRef;

class NaturalPairOrdering implements MergeHandler {

    /**
     * Nulls are skipped, so pa null, pb X and rest [Y] give [X, Y]. A new list is returned on each
     * call.
     */
    public List order(ObjectRef pa, ObjectRef pb, List rest) {
        List ret = new ArrayList();
        if (pa != null) {
            ret.add(pa);
        }
        if (pb != null) {
            ret.add(pb);
        }
        ret.addAll(rest);
        return ret;
    }
}

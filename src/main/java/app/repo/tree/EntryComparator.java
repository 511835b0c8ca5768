package app.repo.tree;

import app.repo.ops.SubmoduleRecord;

import java.util.Comparator;
import java.util.Map;

class EntryComparator implements Comparator<SubmoduleRecord> {
    final Map order;

    EntryComparator(Map order) {
        this.order = order;
    }

    // Compares two SubmoduleRecord objects by comparing their corresponding byte arrays.
    // All items (instances of SubmoduleRecord) must exist in the "order" map which is
    // constructed by the caller.
    public int compare(SubmoduleRecord requestA, SubmoduleRecord requestB) {
        // Identical records are equal, and null sorts before any record.
        if (requestA == requestB) return 0;
        if (requestA == null) return -1;
        if (requestB == null) return 1;
        // A record missing from the map yields null bytes, and compareNames then throws
        // NullPointerException.
        return EmptyCommitFactory.compareNames(
                  (byte[]) this.order.get(requestA),
                  (byte[]) this.order.get(requestB));
    }
}

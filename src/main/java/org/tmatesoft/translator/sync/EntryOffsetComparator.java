/*
 * Comparator for raw collections that orders revision info objects by ascending revision number.
 */
package org.tmatesoft.translator.sync;

import java.util.Comparator;

import app.repo.ops.RevisionInfo;

class EntryOffsetComparator implements Comparator {

    final ChangeListener owner;

    EntryOffsetComparator(ChangeListener owner) {
        this.owner = owner;
    }

    public int compareOffsets(RevisionInfo o1, RevisionInfo o2) {
        // Revisions 5 and 3 give 2, so the lower revision sorts first.
        return (int) (o1.getRevision() - o2.getRevision());
    }

    public int compare(Object o1, Object o2) {
        return compareOffsets((RevisionInfo) o1, (RevisionInfo) o2);
    }
}

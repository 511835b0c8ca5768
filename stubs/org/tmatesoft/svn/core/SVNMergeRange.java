/*
 * Stand-in for an outside Subversion library, written from this project's callers.
 */
package org.tmatesoft.svn.core;

/**
 * A range of merged revisions. The start is exclusive and the end inclusive, so the range
 * (4, 7) stands for revisions 5 to 7 and is written "5-7".
 */
public class SVNMergeRange implements Comparable<SVNMergeRange> {

    private final long startRevision;
    private final long endRevision;
    private final boolean inheritable;

    public SVNMergeRange(long startRevision, long endRevision, boolean inheritable) {
        this.startRevision = startRevision;
        this.endRevision = endRevision;
        this.inheritable = inheritable;
    }

    public long getStartRevision() {
        return startRevision;
    }

    public long getEndRevision() {
        return endRevision;
    }

    public boolean isInheritable() {
        return inheritable;
    }

    public int compareTo(SVNMergeRange o) {
        if (startRevision != o.startRevision) {
            return startRevision < o.startRevision ? -1 : 1;
        }
        if (endRevision != o.endRevision) {
            return endRevision < o.endRevision ? -1 : 1;
        }
        return inheritable == o.inheritable ? 0 : (inheritable ? -1 : 1);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SVNMergeRange && compareTo((SVNMergeRange) o) == 0;
    }

    @Override
    public int hashCode() {
        return (int) (startRevision * 31 + endRevision) * 2 + (inheritable ? 1 : 0);
    }

    @Override
    public String toString() {
        String text = startRevision + 1 == endRevision ? String.valueOf(endRevision)
                : (startRevision + 1) + "-" + endRevision;
        return inheritable ? text : text + "*";
    }
}

/*
 * Stand-in for an outside Subversion library, written from this project's callers.
 */
package org.tmatesoft.svn.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

/**
 * An ordered list of merge ranges, as in one line of an svn:mergeinfo value.
 */
public class SVNMergeRangeList {

    private final List<SVNMergeRange> ranges;

    public SVNMergeRangeList(long start, long end, boolean inheritable) {
        this(new SVNMergeRange[] {new SVNMergeRange(start, end, inheritable)});
    }

    public SVNMergeRangeList(SVNMergeRange[] ranges) {
        this.ranges = new ArrayList<SVNMergeRange>();
        if (ranges != null) {
            Collections.addAll(this.ranges, ranges);
        }
    }

    public static SVNMergeRangeList fromCollection(Collection<SVNMergeRange> ranges) {
        return new SVNMergeRangeList(ranges.toArray(new SVNMergeRange[ranges.size()]));
    }

    public SVNMergeRange[] getRanges() {
        return ranges.toArray(new SVNMergeRange[ranges.size()]);
    }

    /**
     * A copy of the ranges that the caller may change.
     */
    public List<SVNMergeRange> getRangesAsList() {
        return new ArrayList<SVNMergeRange>(ranges);
    }

    public int getSize() {
        return ranges.size();
    }

    public boolean isEmpty() {
        return ranges.isEmpty();
    }

    /**
     * Appends a range, widening the last one instead when the two touch and agree on
     * inheritability.
     */
    public void pushRange(long start, long end, boolean inheritable) {
        if (!ranges.isEmpty()) {
            SVNMergeRange last = ranges.get(ranges.size() - 1);
            if (last.isInheritable() == inheritable && last.getEndRevision() == start) {
                ranges.set(ranges.size() - 1, new SVNMergeRange(last.getStartRevision(), end, inheritable));
                return;
            }
        }
        ranges.add(new SVNMergeRange(start, end, inheritable));
    }

    /**
     * The union of both lists. Where an inheritable and a non-inheritable range overlap, the
     * revisions count as inheritable.
     */
    public SVNMergeRangeList merge(SVNMergeRangeList other) {
        List<SVNMergeRange> all = new ArrayList<SVNMergeRange>(ranges);
        all.addAll(other.ranges);
        return sweep(all, Collections.<SVNMergeRange>emptyList());
    }

    /**
     * The revisions of this list that the eraser does not contain.
     */
    public SVNMergeRangeList remove(SVNMergeRangeList eraser) {
        return sweep(ranges, eraser.ranges);
    }

    private static SVNMergeRangeList sweep(List<SVNMergeRange> kept, List<SVNMergeRange> removed) {
        TreeSet<Long> bounds = new TreeSet<Long>();
        for (SVNMergeRange r : kept) {
            bounds.add(Math.min(r.getStartRevision(), r.getEndRevision()));
            bounds.add(Math.max(r.getStartRevision(), r.getEndRevision()));
        }
        for (SVNMergeRange r : removed) {
            bounds.add(Math.min(r.getStartRevision(), r.getEndRevision()));
            bounds.add(Math.max(r.getStartRevision(), r.getEndRevision()));
        }
        SVNMergeRangeList result = new SVNMergeRangeList(new SVNMergeRange[0]);
        Long previous = null;
        for (Long bound : bounds) {
            if (previous != null) {
                int state = coverage(kept, previous, bound);
                if (state != 0 && coverage(removed, previous, bound) == 0) {
                    result.pushRange(previous, bound, state == 2);
                }
            }
            previous = bound;
        }
        return result;
    }

    /**
     * 0 when no range covers the segment (from, to], 2 when an inheritable one does, 1 when
     * only non-inheritable ones do.
     */
    private static int coverage(List<SVNMergeRange> list, long from, long to) {
        int state = 0;
        for (SVNMergeRange r : list) {
            long low = Math.min(r.getStartRevision(), r.getEndRevision());
            long high = Math.max(r.getStartRevision(), r.getEndRevision());
            if (low <= from && to <= high) {
                if (r.isInheritable()) {
                    return 2;
                }
                state = 1;
            }
        }
        return state;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SVNMergeRangeList && ranges.equals(((SVNMergeRangeList) o).ranges);
    }

    @Override
    public int hashCode() {
        return ranges.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        for (SVNMergeRange range : ranges) {
            if (text.length() > 0) {
                text.append(',');
            }
            text.append(range);
        }
        return text.toString();
    }
}

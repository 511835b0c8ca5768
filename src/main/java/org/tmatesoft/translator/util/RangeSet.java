/*
 * Keeps LongRange values in insertion order and derives the uncovered stretches between them.
 * addPoint either extends the last range or starts a new one. getGaps and getGapsAfter walk
 * neighbouring ranges to build a new RangeSet of the holes. -1 serves both as the empty answer of
 * getLowest and getHighest and as the "no base" value of getGapsAfter.
 */
package org.tmatesoft.translator.util;

import java.util.ArrayList;
import java.util.List;

public class RangeSet {
    /**
     * Ranges in the order they were added; nothing here sorts or merges them.
     */
    private final List ranges;

    public RangeSet() {
        this.ranges = new ArrayList();
    }

    public RangeSet addRange(long start, long finish) {
        return addRange(new LongRange(start, finish));
    }

    public RangeSet addRange(LongRange range) {
        ranges.add(range);

        return this;
    }

    /**
     * A point equal to the current highest is ignored. Whether any other point joins the last
     * range is decided by that LongRange.
     */
    public void addPoint(long point) {
        if (isEmpty()) {
            addRange(new LongRange(point));
        } else if (point != getHighest()) {
            if (!getLastRange().isJustAfter(point)) {
                addRange(new LongRange(point));
            } else {
                getLastRange().extendEnd();
            }
        }
    }

    public boolean isEmpty() {
        return ranges.size() == 0;
    }

    /**
     * Returns the internal list itself, so changes made through it change this set.
     */
    public List getRanges() {
        return ranges;
    }

    /**
     * -1 stands for an empty set in both getLowest and getHighest.
     */
    public long getLowest() {
        return isEmpty() ? -1L : getFirstRange().start;
    }

    public long getHighest() {
        return isEmpty() ? -1L : getLastRange().end;
    }

    public RangeSet getGaps() {
        return getGapsAfter(-1L);
    }

    /**
     * Returns the holes between neighbouring ranges in list order, plus the stretch from base + 1
     * to the first range when base is not -1. Example: ranges [1-3] and [7-9] give [4-6]; base 0
     * with a single range [5-6] gives [1-4]. Base -1 with at most one range gives an empty set,
     * and an empty set with any other base throws.
     */
    public RangeSet getGapsAfter(long base) {
        RangeSet gaps = new RangeSet();
        if (base == -1L && ranges.size() <= 1) {
            return gaps;
        }

        if (ranges.size() == 0) {
            throw new IllegalArgumentException("Cannot detect gaps between " + base + " and empty gap");
        }

        long lastEnd = getFirstRange().end;

        if (base != -1L && base + 1L < getFirstRange().start) {
            gaps.addRange(new LongRange(base + 1L, getFirstRange().start - 1L));
        }

        for (int index = 1; index < ranges.size(); ++index) {
            LongRange current = (LongRange) ranges.get(index);
            LongRange gap = new LongRange(lastEnd + 1L, current.start - 1L);
            lastEnd = current.end;

            gaps.addRange(gap);
        }

        return gaps;
    }

    /**
     * Order-sensitive: two sets holding the same ranges in a different order are not equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        RangeSet rangeSet = (RangeSet) o;
        if (ranges.size() != rangeSet.ranges.size()) {
            return false;
        }

        for (int index = 0; index < ranges.size(); ++index) {
            if (!((LongRange) ranges.get(index)).equals((LongRange) rangeSet.ranges.get(index))) {
                return false;
            }
        }

        return true;
    }

    @Override
    public int hashCode() {
        return ranges.hashCode();
    }

    @Override
    public String toString() {
        return "{" + ranges + '}';
    }

    private LongRange getFirstRange() {
        return (LongRange) ranges.get(0);
    }

    private LongRange getLastRange() {
        return (LongRange) ranges.get(ranges.size() - 1);
    }
}

/*
 * Holds an inclusive range of long values, such as revisions, that can grow forward one value at a
 * time; equality and hashing use both bounds.
 */
package org.tmatesoft.translator.util;

public class LongRange {

    long start;
    long end;

    public LongRange(long start, long end) {
        this.start = start;
        this.end = end;
    }

    LongRange(long point) {
        this(point, point);
    }

    /**
     * Tells whether a value directly follows the end: for [5, 7], 8 qualifies and 9 does not;
     * extendEnd then turns [5, 7] into [5, 8].
     */
    final boolean isJustAfter(long revision) {
        return revision == end + 1;
    }

    final void extendEnd() {
        end++;
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        LongRange range = (LongRange) o;

        if (end != range.end) return false;
        if (start != range.start) return false;

        return true;
    }

    public long getEnd() {
        return end;
    }

    public long getStart() {
        return start;
    }

    public int hashCode() {
        int result = (int) (start ^ (start >>> 32));
        result = 31 * result + (int) (end ^ (end >>> 32));
        return result;
    }

    public String toString() {
        return "[" + start + ", " + end + ']';
    }
}

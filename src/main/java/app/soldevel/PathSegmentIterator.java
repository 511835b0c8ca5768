/*
 * Yields successive '/'-delimited prefixes of the owner's path up to the owner's end, with the
 * full range included when inclusive. For example, "a/b/c" with start 1, end 5 and inclusive set
 * yields "a", then "a/b", then "a/b/c".
 */
package app.soldevel;

import java.util.Iterator;

class PathSegmentIterator implements Iterator {
    private int start;
    private int end;

    final PathRangeIterable owner;

    PathSegmentIterator(PathRangeIterable pathRangeIterable) {
        this.owner = pathRangeIterable;
        this.start = owner.start;
        this.end = owner.start;
    }

    public boolean hasNext() {
        return start < owner.end || (owner.inclusive && start == owner.end);
    }

    public String next() {
        String str = owner.path.substring(0, start);
        this.end++;
        while (end < owner.end && owner.path.charAt(end) != '/') {
            this.end++;
        }
        this.start = end;
        return str;
    }

    public void remove() {
        throw new UnsupportedOperationException();
    }
}

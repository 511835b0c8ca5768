/*
 * Holds a start, an end, an inclusive flag and a path, and hands them to a fresh
 * PathSegmentIterator on each iterator call, so it can be iterated repeatedly.
 */
package app.soldevel;

import java.util.Iterator;

class PathRangeIterable implements Iterable {

    final int start;
    final int end;
    final boolean inclusive;
    final String path;

    PathRangeIterable(int start, int end, boolean inclusive, String path) {
        this.start = start;
        this.end = end;
        this.inclusive = inclusive;
        this.path = path;
    }

    @Override
    public Iterator iterator() {
        return new PathSegmentIterator(this);
    }

}

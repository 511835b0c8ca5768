/*
 * Wraps a path string so its segments can be iterated in for-each loops.
 */
package app.soldevel;

import java.util.Iterator;

class PathSegments implements Iterable<String> {
	final String path;
	
	PathSegments(String path) {
		this.path = path;
	}
	
	public Iterator<String> iterator() {
        return new PathSegmentIterator2(this);
    }
}

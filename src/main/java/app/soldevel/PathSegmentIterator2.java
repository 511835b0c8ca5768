/*
 * Iterates the slash-separated segments of a PathSegments path with a StringTokenizer, which drops
 * empty segments, so "/a//b/" yields "a" then "b". Removal is not supported.
 */
package app.soldevel;

import java.util.Iterator;
import java.util.StringTokenizer;

class PathSegmentIterator2 implements Iterator<String> {
		final StringTokenizer tokenizer;
		final PathSegments segments;

		PathSegmentIterator2(PathSegments segments) {
			this.segments = segments;
			this.tokenizer = new StringTokenizer(this.segments.path, "/", false);
		}

		@Override
		public boolean hasNext() {
			return this.tokenizer.hasMoreTokens();
		}

		@Override
		public String next() {
			// StringTokenizer throws NoSuchElementException when no segments remain.
			return this.tokenizer.nextToken();
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}
	}

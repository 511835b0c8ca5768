/*
 * Adapts a plain Iterator to CommitCursor, delegating both calls and never raising RepoException.
 */
package app.svn.log;

import java.util.Iterator;

public class ListCursor implements CommitCursor {
	
	private final Iterator iterator;
	
	public ListCursor(Iterator iterator) {
		this.iterator = iterator;
	}

	public boolean hasNext() {
		return iterator.hasNext();
	}

	public Object next() {
		return iterator.next();
	}
}

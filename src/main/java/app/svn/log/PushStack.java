package app.svn.log;

import app.errors.RepoException;

import java.util.Stack;

/* Wraps a cursor so that entries already read can be pushed back;
 * pushed entries are returned again before the source's next ones.
 */
public class PushStack implements LogIterator {
	
	private final CommitCursor source;
	private final Stack pushed;
	
	public PushStack(CommitCursor source) {
		this.source = source;
		this.pushed = new Stack();
	}
	
	public boolean hasNext() throws RepoException {
		return pushed.size() > 0 || source.hasNext();
	}
	
	/**
	 * Pushed items come back last-in first-out, before anything still left in the source.
	 */
	public Object next() throws RepoException {
		if (pushed.size() > 0) {
			return pushed.pop();
		}
		else {
			return source.next();
		}
	}

	public void push(Object item) {
		pushed.push(item);
	}
}

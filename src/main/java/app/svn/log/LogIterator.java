/*
 * Cursor that can take an item back through push.
 */
package app.svn.log;

public interface LogIterator extends CommitCursor {
	void push(Object item);
}

/*
 * Receives decoded properties; emitPropertyValue calls accepts before receive.
 */
package app.git.attributes;

import org.tmatesoft.svn.core.SVNPropertyValue;

public interface PropertySink {
	boolean accepts(String name);

	void receive(String name, SVNPropertyValue value);
}

/*
 * A SubmoduleRecord that reports a missing entry: no commit, inactive, state MISSING and no
 * properties. Its setters ignore their values, so copy can return the same instance.
 */
package app.repo.ops;

import java.util.Map;

import org.tmatesoft.svn.core.SVNPropertyValue;

class DefaultRecord implements SubmoduleRecord {
	public String getUrl() {
		// Code reached with this record must not need a URL; there is none to return.
		throw new UnsupportedOperationException();
	}

	public ObjectRef getCommit() {
		return null;
	}

	public boolean isActive() {
		return false;
	}

	public NodeKind getState() {
		return NodeKind.MISSING;
	}

	public boolean isMissing() {
		return true;
	}

	public Map getProperties() {
		return NO_PROPERTIES;
	}

	public void setUrl(String url) {
	}

	public void setActive(boolean newActive) {
	}

	public void setState(NodeKind type) {
	}

	public void setCommit(ObjectRef commitId) {
	}

	public void setProperty(String name, SVNPropertyValue value) {
	}

	public SubmoduleRecord copy() {
		return this;
	}

}

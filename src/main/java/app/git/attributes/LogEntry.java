/*
 * Holds one recorded change for LogBuffer; the kind, fixed at construction, chooses which
 * NodeBinding method replayTo calls. Only CHANGED_PROPERTY_VALUE uses target, propertyValue and
 * recursive. The other kinds replay just the name, and unset fields stay null or false.
 */
package app.git.attributes;

import org.tmatesoft.svn.core.SVNPropertyValue;

class LogEntry {
	private final LogChangeType kind;
	private String name;
	private String target;
	private SVNPropertyValue propertyValue;
	/**
	 * Filled from setProperty's first argument, which LogBuffer names isFile.
	 */
	private boolean recursive;

	public LogEntry(LogChangeType kind) {
		this.kind = kind;
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	public void setPropertyValue(SVNPropertyValue propertyValue) {
		this.propertyValue = propertyValue;
	}

	public void setRecursive(boolean recursive) {
		this.recursive = recursive;
	}

	public LogChangeType getKind() {
		return this.kind;
	}

	/**
	 * The CHANGED_PROPERTY_VALUE case passes recursive, name and target back in the same order
	 * setProperty took them.
	 */
	public void replayTo(NodeBinding binder) {
		switch (this.kind) {
			case LOG_EMPTY_DIRECTORY:
				binder.enterDirectory(this.name);
				break;
			case CHANGED_PROPERTY_VALUE:
				binder.setProperty(this.recursive, this.name, this.target, this.propertyValue);
				break;
			case LOG_DELETED:
				binder.leaveDirectory(this.name);
		}

	}
}

package app.git.attributes;

import org.tmatesoft.svn.core.SVNPropertyValue;

class LogEntry {
	private final LogEntryKind kind;
	private String name;
	private String target;
	private SVNPropertyValue propertyValue;
	private boolean recursive;

	public LogEntry(LogEntryKind kind) {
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

	public LogEntryKind getKind() {
		return this.kind;
	}

	/**
	 * The CHANGED_PROPERTY_VALUE case passes recursive, name and target back in the same order
	 * logChangedProperty took them.
	 */
	public void replayTo(NodeBinding binder) {
		switch (this.kind) {
			case LOG_EMPTY_DIRECTORY:
				binder.logEmptyDirectory(this.name);
				break;
			case CHANGED_PROPERTY_VALUE:
				binder.logChangedProperty(this.recursive, this.name, this.target, this.propertyValue);
				break;
			case LOG_DELETED:
				binder.logDeleted(this.name);
		}

	}
}

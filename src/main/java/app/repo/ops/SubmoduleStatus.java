/*
 * Immutable result for one svn submodule: status type, definition, URL, old and new commit ids,
 * and forced and dry-run flags.
 */
package app.repo.ops;

import app.soldevel.ExternalDefinition;

public class SubmoduleStatus {
	private final StatusType type;
	private final ObjectRef oldId;
	private final ObjectRef newId;
	private final boolean forced;
	private final boolean dryRun;
	private final ExternalDefinition target;
	private final SvnUrl revision;

	public SubmoduleStatus(StatusType type, ExternalDefinition target,
						   SvnUrl revision, ObjectRef oldId, ObjectRef newId,
						   boolean forced, boolean dryRun) {
		this.type = type;
		this.target = target;
		this.revision = revision;
		this.oldId = oldId;
		this.newId = newId;
		this.forced = forced;
		this.dryRun = dryRun;
	}

	/**
	 * Returns the status type, under the name getSource.
	 */
	public StatusType getSource() {
		return type;
	}

	public ExternalDefinition getTarget() {
		return target;
	}

	/**
	 * Returns the SvnUrl given as the revision argument.
	 */
	public SvnUrl getRevision() {
		return revision;
	}

	public ObjectRef getOldId() {
		return oldId;
	}

	public ObjectRef getNewId() {
		return newId;
	}

	public boolean isForced() {
		return forced;
	}

	public boolean isDryRun() {
		return dryRun;
	}
}

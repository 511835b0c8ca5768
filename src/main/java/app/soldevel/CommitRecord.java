/*
 * Immutable record of one commit rewrite: the commit before, the new commit, the author and the
 * message.
 */
package app.soldevel;

import app.repo.ops.ObjectRef;

import org.eclipse.jgit.lib.PersonIdent;

public class CommitRecord {

	private final ObjectRef oldCommit;
	private final ObjectRef newCommit;
	private final PersonIdent author;
	private final String message;

	public CommitRecord(ObjectRef beforeCommit, ObjectRef newCommit, PersonIdent author, String message) {
		super();
		this.oldCommit = beforeCommit;
		this.newCommit = newCommit;
		this.author = author;
		this.message = message;
	}

	@Override
	public String toString() { // $codepro.audit.disable
		// Space-separated one-line form, with the author in JGit's external ident form of name,
		// email, time and zone.
		return this.oldCommit + " " + newCommit + ' ' + this.author.toExternalString() + ' ' + message; //$NON-NLS-1$
	}
}

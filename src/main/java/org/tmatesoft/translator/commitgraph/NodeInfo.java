/*
 * Immutable commit metadata: author and committer idents, full message, commit time and tree id.
 * Equality and hashCode cover all five fields, each treated null-safely.
 */
package org.tmatesoft.translator.commitgraph;

import app.repo.ops.ObjectRef;

import java.util.Date;

import org.eclipse.jgit.lib.PersonIdent;

public class NodeInfo
{
	/**
	 * commitTime is in seconds; the int commit time from JGit widens to long here.
	 */
	public NodeInfo(PersonIdent author, PersonIdent committer, String message, long commitTime, ObjectRef tree) {
		this.author = author;
		this.committer = committer;
		this.message = message;
		this.commitTime = commitTime;
		this.tree = tree;
	}

	public PersonIdent getAuthor() {
		return author;
	}

	public PersonIdent getCommitter() {
		return committer;
	}

	public PersonIdent getAuthorOrCommitter() {
		// Falls back to the committer only when no author is set.
		return author != null ? author : committer;
	}

	public String getMessage() {
		return message;
	}

	public long getCommitTime() {
		return commitTime;
	}

	// Commit time is stored in seconds.
	public Date getCommitDate() {
		// E.g. a commit time of 90 gives new Date(90000), measured in milliseconds since the
		// epoch.
		return new Date(1000L * getCommitTime());
	}

	public ObjectRef getTree() {
		return tree;
	}

	public boolean equals(Object o)
	{
		if(this == o)
			return true;
		if(o == null || getClass() != o.getClass())
			return false;
		NodeInfo info = (NodeInfo)o;
		if(commitTime != info.commitTime)
			return false;
		if(author != null ? !author.equals(info.author) : info.author != null)
			return false;
		if(committer != null ? !committer.equals(info.committer) : info.committer != null)
			return false;
		if(message != null ? !message.equals(info.message) : info.message != null)
			return false;
		return tree == null ? info.tree == null : tree.equals(info.tree);
	}

	public int hashCode()
	{
		int result = author == null ? 0 : author.hashCode();
		result = 31 * result + (committer == null ? 0 : committer.hashCode());
		result = 31 * result + (message == null ? 0 : message.hashCode());
		// Folds the long's high and low halves together, as Long.hashCode does.
		result = 31 * result + (int)(commitTime ^ commitTime >>> 32);
		result = 31 * result + (tree == null ? 0 : tree.hashCode());
		return result;
	}

	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("NodeInfo");
		sb.append("[message='").append(message).append('\'');
		sb.append(", commitTime=").append(commitTime);
		sb.append(", author=").append(author);
		sb.append(", committer=").append(committer);
		sb.append(", tree=").append(tree);
		sb.append(']');
		return sb.toString();
	}

	private final PersonIdent author;
	private final PersonIdent committer;
	private final String message;
	private final long commitTime;
	private final ObjectRef tree;
}

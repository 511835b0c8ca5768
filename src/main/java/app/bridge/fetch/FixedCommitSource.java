/*
 * A MergeHandler that ignores the old and new refs and the computed parents, always answering with
 * one parent: the commit id given at construction.
 */
package app.bridge.fetch;

import java.util.Collections;
import java.util.List;

import app.git.attributes.RevisionEditor;
import app.repo.ops.ObjectRef;
import org.eclipse.jgit.lib.ObjectId;

class FixedCommitSource implements MergeHandler
{
	final ObjectId commitId;
	final RevisionEditor source;

	FixedCommitSource(RevisionEditor source, ObjectId commitId)
	{
		this.source = source;
		this.commitId = commitId;
	}

	public List order(ObjectRef oldRefId, ObjectRef newRefId, final List currentParentIds)
	{
		return Collections.singletonList(ObjectRef.fromNonZero(commitId));
	}
}

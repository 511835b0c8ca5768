/*
 * Keeps metadata in memory in two maps: commit id to its BranchLocator info, and node name to a
 * revision-ordered map of commit ids. New commits get their message set and are written through
 * the repository context, and their info is stored under the returned id. Node queries filter the
 * revisions of one name against a CommitRange up to its limit. The namespace arguments are
 * accepted but ignored, so nodes are keyed by name alone.
 */
package app.soldevel;

import app.errors.RepoException;
import app.repo.ops.CommitRange;
import app.repo.ops.MetadataStorage;
import app.repo.ops.ObjectRef;
import app.repo.ops.RevisionInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.jgit.lib.CommitBuilder;

public class InMemoryCommitStore implements MetadataStorage
{
	/**
	 * Commit id to BranchLocator; each id is meant to get info once.
	 */
	private Map commitInfos = new HashMap();
	/**
	 * Node name to a TreeMap of revision to commit id.
	 */
	private Map revisionsByRef = new HashMap();

	private RepoContext repo;

	public InMemoryCommitStore(RepoContext repo)
	{
		this.repo = repo;
	}

	@Override
	public BranchLocator loadCommit(ObjectRef commitId)
	{
		return (BranchLocator) commitInfos.get(commitId);
	}

	@Override
	public ObjectRef createCommit(CommitBuilder builder, String newMessage, BranchLocator svnInfo)
			throws RepoException
	{
		builder.setMessage(newMessage);
		ObjectRef newCommitId = repo.writeCommit(builder);
		// Check.requireNull is applied to the value the put replaced, so storing info twice under
		// one commit id is treated as an error.
		Check.requireNull(commitInfos.put(newCommitId, svnInfo));
		return newCommitId;
	}

	@Override
	public void saveCommit(ObjectRef commitId, BranchLocator info)
	{
		Check.requireNull(commitInfos.put(commitId, info));
	}

	@Override
	public RevisionInfo createNode(String namespace, String nodeId, long revision, ObjectRef object)
	{
		if (!revisionsByRef.containsKey(nodeId)) {
			// A node's map is created on its first entry; TreeMap keeps its revisions in ascending
			// order.
			revisionsByRef.put(nodeId, new TreeMap());
		}

		TreeMap entriesByRevision = (TreeMap) revisionsByRef.get(nodeId);
		// Recording the same revision again replaces the earlier commit id.
		entriesByRevision.put(revision, object);
		return new RevisionInfo(nodeId, revision, object);
	}

	@Override
	public List listEntries(String ns, String name, CommitRange range)
	{
		Map entries = (Map) revisionsByRef.get(name);

		if (entries == null) {
			return Collections.emptyList();
		}

		List result = new LinkedList();

		// Copied from the TreeMap keys, so the list starts out ascending.
		List revisions = new ArrayList(entries.keySet());

		if (range.isEmpty()) {
			// When range.isEmpty() is true the revisions are walked newest first.
			Collections.reverse(revisions);
		}

		for (Iterator it = revisions.iterator(); it.hasNext(); ) {
			Long revision = (Long) it.next();

			if (!range.contains(revision)) {
				continue;
			}

			ObjectRef commitId = (ObjectRef) entries.get(revision);
			RevisionInfo ri = new RevisionInfo(name, revision.longValue(), commitId);
			result.add(ri);

			// With a limit of 1, only the first revision that passes range.contains is returned.
			if (result.size() >= range.getLimit()) {
				break;
			}
		}

		return result;
	}

	@Override
	public void deleteNode(String ns, String name)
	{
		revisionsByRef.remove(name);
	}

	@Override
	public void renameNode(String ns, String oldName, String newName)
	{
		// Removing first means an unknown old name leaves the map unchanged and nothing is put
		// under the new name.
		Map oldMap = (Map) revisionsByRef.remove(oldName);

		if (oldMap != null) {
			// Rename copies the entries; the old node is removed.
			revisionsByRef.put(newName, new TreeMap(oldMap));
		}
	}

	public Map getCommitInfos()
	{
		// Returns the live map, so changes made by the caller show in later lookups.
		return commitInfos;
	}
}

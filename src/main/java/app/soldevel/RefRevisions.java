/*
 * Implements the revision index on top of the MetadataStorage that the repository context
 * supplies, under one fixed namespace and node name. Each query builds a CommitRange and either
 * takes the first returned entry or maps the whole list. An empty result becomes
 * RevisionInfo.EMPTY rather than null, so the scalar getters return that object's revision or
 * commit id. Writing and clearing go straight to the storage's node operations.
 */
package app.soldevel;

import app.errors.RepoException;
import app.repo.ops.CommitRange;
import app.repo.ops.MetadataStorage;
import app.repo.ops.ObjectRef;
import app.repo.ops.RevisionInfo;
import app.repo.ops.RuleMode;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Revision-to-commit index backed by the repository's metadata storage.
 */
public class RefRevisions implements HistoryIndex
{
	/**
	 * FIRST_RANGE and LAST_RANGE each ask for one entry and have mirrored bounds and inclusion
	 * modes; ALL_RANGE uses a limit of -1.
	 */
	private static final CommitRange FIRST_RANGE = new CommitRange(-1, RuleMode.EXCLUDING, 0, RuleMode.INCLUDING, 1);
	private static final CommitRange LAST_RANGE = new CommitRange(0, RuleMode.INCLUDING, -1, RuleMode.EXCLUDING, 1);
	private static final CommitRange ALL_RANGE = new CommitRange(0, RuleMode.INCLUDING, -1, RuleMode.EXCLUDING, -1);

	private RepoContext repo;
	private String name;
	private String namespace;

	public RefRevisions(RepoContext repo, String namespace, String name)
	{
		this.repo = repo;
		this.name = name;
		this.namespace = namespace;
	}

	@Override
	public long getFirstRevision()
			throws RepoException
	{
		return queryFirst(FIRST_RANGE).getRevision();
	}

	@Override
	public long getLastRevision()
			throws RepoException
	{
		return queryFirst(LAST_RANGE).getRevision();
	}

	@Override
	public ObjectRef getFirstCommit()
			throws RepoException
	{
		return queryFirst(FIRST_RANGE).getCommitId();
	}

	public ObjectRef getCommitAt(long revision)
			throws RepoException
	{
		// Both ends equal the revision and are inclusive, so only an entry at exactly that
		// revision can match.
		return queryFirst(new CommitRange(revision, RuleMode.INCLUDING, revision, RuleMode.INCLUDING, 1)).getCommitId();
	}

	@Override
	public ObjectRef getCommitAtOrAfter(long revision)
			throws RepoException
	{
		// Lower bound is the revision, inclusive; the upper bound passed is 0.
		return queryFirst(new CommitRange(revision, RuleMode.INCLUDING, 0, RuleMode.INCLUDING, 1)).getCommitId();
	}

	@Override
	public ObjectRef getFirstCommitBetween(long from, long to)
			throws RepoException
	{
		// An inclusive from..to range with limit 1; the first entry the storage returns is used.
		return queryFirst(new CommitRange(from, RuleMode.INCLUDING, to, RuleMode.INCLUDING, 1)).getCommitId();
	}

	@Override
	public ObjectRef getCommitBetween(long from, long to)
			throws RepoException
	{
		// Builds the same query as getFirstCommitBetween.
		return queryFirst(new CommitRange(from, RuleMode.INCLUDING, to, RuleMode.INCLUDING, 1)).getCommitId();
	}

	@Override
	public long getFirstRevisionBetween(long from, long to)
			throws RepoException
	{
		// Same inclusive range and limit as the commit lookups, but reads the revision number.
		return queryFirst(new CommitRange(from, RuleMode.INCLUDING, to, RuleMode.INCLUDING, 1)).getRevision();
	}

	@Override
	public long getLastRevisionBetween(long from, long to)
			throws RepoException
	{
		// The query matches getFirstRevisionBetween exactly.
		return queryFirst(new CommitRange(from, RuleMode.INCLUDING, to, RuleMode.INCLUDING, 1)).getRevision();
	}

	@Override
	public boolean recordCommit(ObjectRef commitId, long revision)
			throws RepoException
	{
		// Returns true after every call that does not throw.
		storage().createNode(namespace, name, revision, commitId);
		return true;
	}

	@Override
	public long[] getAllRevisions()
			throws RepoException
	{
		List revs = queryRevisions(ALL_RANGE);
		// The array is sized to the returned list, and entries are copied in the storage's order.
		long[] result = new long[revs.size()];

		int i = 0;

		for (Iterator it = revs.iterator(); it.hasNext(); ) {
			RevisionInfo rev = (RevisionInfo) it.next();
			result[i++] = rev.getRevision();
		}

		return result;
	}

	@Override
	public List getCommitsBetween(long start, long end)
			throws RepoException
	{
		if (end < start) {
			// An inverted range returns an empty list without querying the storage.
			return Collections.emptyList();
		}

		// Both ends inclusive, with limit -1.
		List entries = queryRevisions(new CommitRange(start, RuleMode.INCLUDING, end, RuleMode.INCLUDING, -1));
		List result = new LinkedList();

		for (Iterator it = entries.iterator(); it.hasNext(); ) {
			RevisionInfo ri = (RevisionInfo) it.next();
			result.add(ri.getCommitId());
		}

		return result;
	}

	@Override
	public void clear()
			throws RepoException
	{
		// Removes the whole node, so every revision recorded under this name is dropped.
		storage().deleteNode(namespace, name);
	}

	private RevisionInfo queryFirst(CommitRange range)
			throws RepoException
	{
		List list = storage().listEntries(namespace, name, range);
		// A null or empty list maps to RevisionInfo.EMPTY.
		return list == null || list.size() < 1
				? RevisionInfo.EMPTY
				: (RevisionInfo) list.get(0);
	}

	private List queryRevisions(CommitRange range)
			throws RepoException
	{
		List list = storage().listEntries(namespace, name, range);
		return list == null
				? Collections.emptyList() : list;
	}

	private MetadataStorage storage()
	{
		// The storage is fetched from the repository context on every call rather than cached.
		return repo.getRevisionIndex();
	}
}

/*
 * Turns an svn:mergeinfo directory property into commits added to children. changeDirProperty
 * resolves the head commit into headCommit and passes the property text to recordMergeInfo.
 * recordMergeInfo maps each merge-info path and its revision ranges to a tip commit
 * (collectMergeRanges, addPathRanges) and orders the tips with collectMergedFrom. It then keeps
 * the tips whose lineage is fully merged back to the head's lineage and reduces them with
 * findHeads to tips that no other tip reaches. beginNode and beginNodeRevision reset the per-node
 * entry state before properties arrive.
 */
package app.bridge.fetch;

import app.soldevel.BranchResolver;
import app.soldevel.CommitEntry;
import app.soldevel.CommitInfo;
import app.soldevel.HistoryIndex;
import app.soldevel.LogEntry;
import app.soldevel.NodeInfo;
import app.soldevel.RepoContext;
import app.repo.ops.Branch;
import app.repo.ops.ObjectRef;
import app.repo.ops.SvnUrl;
import app.errors.RepoException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevSort;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.revwalk.filter.RevFilter;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNMergeRange;
import org.tmatesoft.svn.core.SVNMergeRangeList;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.internal.util.SVNMergeInfoUtil;

public class MergeInfoTracker extends BaseEditor {

	/**
	 * Set by changeDirProperty and read by collectMergedFrom, which marks it uninteresting, so it
	 * must be set before recordMergeInfo reaches that step.
	 */
	private ObjectRef headCommit;
	private final String pathPrefix;

	public MergeInfoTracker(FileSink sink, RepoContext context, CommitInfo commitInfo, String pathPrefix) {
		super(sink, context, commitInfo);
		this.pathPrefix = pathPrefix;
	}

	@Override
	public void beginNode(Branch branch, String nodePath, long revision) throws RepoException {
		resetEntries();
		this.currentEntry = null;
		this.parentEntry = entryFor(logEntry, branch);
	}
	
	@Override
	public void beginNodeRevision(Branch branch, long currentRevision) throws RepoException {
		resetEntries();
		// A branch node that this log entry adds or deletes gets no current entry; see
		// isMergeable.
		this.currentEntry = isMergeable(logEntry, branch) ? revisionOf(branch) : null;
		this.parentEntry = entryFor(logEntry, branch);
	}

	@Override
	public void changeDirProperty(String name, SVNPropertyValue value) throws RepoException, IOException {
		// Only string values of svn:mergeinfo are handled, and only when the sink reports a file
		// present; every other property is ignored.
		if (!sink.isFilePresent() || value == null || !value.isString() || !"svn:mergeinfo".equals(name)) {
			return;
		}

		// Kept in the field because collectMergedFrom reads it later; with a null head there is
		// nothing to merge against, so no children are added.
		headCommit = resolveEntry();
		if (headCommit == null) {
			return;
		}
		recordMergeInfo(value.getString(), repoAccess, nodeStore);
	}

	protected void recordMergeInfo(String mergeInfoData, RepoContext context, CommitInfo commitInfo) throws RepoException, IOException {
		Map parsed;
		try {
			parsed = SVNMergeInfoUtil.parseMergeInfo(new StringBuffer(mergeInfoData), null);
		} catch (SVNException ex) {
			// Merge info that fails to parse is dropped silently, and no children are added.
			return;
		}

		ObjectRef headRef = resolveEntry();
		if (headRef == null) {
			return;
		}
		RevWalk revWalk = new RevWalk(context.getRepository());
		try {
			RevCommit head = BranchResolver.parseCommitOrFail(revWalk, headRef.getObjectId());
			HashMap startRevs = new HashMap();
			HashMap endRevs = new HashMap();
			Set merged = new HashSet();
	
			// Fills startRevs and endRevs keyed by each path's tip, and fills merged with every
			// commit inside any range; returns one tip for each path that resolved.
			List branchCommits = collectMergeRanges(context, commitInfo, parsed, revWalk, startRevs, endRevs, merged);
	
			// topologically sort branches from merge info
			List sorted = new ArrayList();
			// Tips already reachable from the head drop out here, because the walk marks the head
			// uninteresting.
			collectMergedFrom(revWalk, branchCommits, sorted);
			branchCommits = sorted;
	
			// keep the branch commits whose lineage, up to the head's
			// lineage, is fully merged
			List accepted = new ArrayList();
			List headLineage = BranchResolver.listCommitEntries(context, head);
			for (Iterator itr = branchCommits.iterator(); itr.hasNext();) {
				RevCommit branchCommit = (RevCommit) itr.next();
				List branchLineage = BranchResolver.listCommitEntries(context, branchCommit);
				// find overlapping part of lineage
				boolean found = false;
				boolean missing = false;
				// Walks the branch lineage from the tip until it meets a commit of the head
				// lineage, and each commit passed before that must be in merged. Example: branch
				// lineage B3, B2, B1, C0 with C0 on the head lineage is accepted when B3, B2 and
				// B1 are merged, and rejected as soon as B2 is not.
				for (Iterator itr1 = branchLineage.iterator(); itr1.hasNext() && !missing;) {
					RevCommit branchLineageCommit = (RevCommit) itr1.next();
					for (Iterator itr2 = headLineage.iterator(); itr2.hasNext() && !found;) {
						RevCommit headLineageCommit = (RevCommit) itr2.next();
						if (branchLineageCommit.getId().equals(headLineageCommit.getId())) {
							found = true;
						}
					}
	
					// stop once the head's lineage is reached
					if (found) {
						break;
					}
					// check if the commit is merged
					missing = !merged.contains(ObjectRef.fromNonZero(branchLineageCommit));
				}
	
				// A lineage that never meets the head lineage is accepted when all its commits are
				// merged, and an empty lineage is accepted outright.
				if (!missing) {
					accepted.add(branchCommit);
				}
			}
			branchCommits = accepted;
			List originHeads = new ArrayList();
			// Only accepted tips that no other accepted tip reaches become children.
			findHeads(revWalk, branchCommits, originHeads);
			for (Iterator itr = originHeads.iterator(); itr.hasNext();) {
				RevCommit commit = (RevCommit) itr.next();
				children.add(ObjectRef.fromNonZero(commit.toObjectId()));
			}
		} finally {
			revWalk.dispose();
		}
	}

	/**
	 * True when the log entry has no node info for the branch path; otherwise false for a node the
	 * entry adds or deletes.
	 */
	private boolean isMergeable(LogEntry logEntry, Branch branch) {
		boolean mergeable = true;
		NodeInfo branchNode = logEntry.getContext().getRange(branch.getPath());
		if (branchNode != null) {
			mergeable = !(branchNode.isAdd() || branchNode.isDeleted());
		}
		return mergeable;
	}

	private void findHeads(RevWalk revWalk, List branchCommits, List heads) throws IOException {
		for (Iterator itr = branchCommits.iterator(); itr.hasNext();) {
			RevCommit commit = (RevCommit) itr.next();
			// Clears flags left by earlier walks over these same RevCommit instances, so the
			// reachability walks below start clean.
			commit.reset();
		}

		for (Iterator itr = branchCommits.iterator(); itr.hasNext();) {
			RevCommit commit = (RevCommit) itr.next();
			boolean isHead = true;
			for (Iterator itr2 = branchCommits.iterator(); itr2.hasNext();) {
				RevCommit otherChild = (RevCommit) itr2.next();
				if (commit.equals(otherChild)) {
					continue;
				}

				// check whether the commit is reachable from the other one
				revWalk.reset();
				revWalk.markStart(otherChild);
				revWalk.setRevFilter(RevFilter.ALL);
				for (Iterator itr3 = revWalk.iterator(); itr3.hasNext();) {
					RevCommit child = (RevCommit) itr3.next();
					if (commit.toObjectId().equals(child)) {
						isHead = false;
						break;
					}
					revWalk.markUninteresting(child);
				}
			}
			if (isHead) {
				heads.add(commit);
			}
		}
	}

	private void collectMergedFrom(RevWalk revWalk, List sources, List sorted) throws IOException {
		revWalk.reset();
		revWalk.setRevFilter(RevFilter.ALL);
		// Topological order over all sources; only commits that are themselves sources are copied
		// to sorted, in that order.
		revWalk.sort(RevSort.TOPO);
		for (Iterator itr = sources.iterator(); itr.hasNext();) {
			RevCommit source = (RevCommit) itr.next();
			source.reset();
			revWalk.markStart(source);
		}
		revWalk.markUninteresting(revWalk.lookupCommit(headCommit.getObjectId()));

		for (Iterator itr = revWalk.iterator(); itr.hasNext();) {
			RevCommit commit = (RevCommit) itr.next();
			if (sources.contains(commit)) {
				sorted.add(commit);
			}
		}
	}

	private List collectMergeRanges(RepoContext context, CommitInfo commitInfo, Map mergeInfo, RevWalk revWalk, Map startRevs, Map endRevs, Set merged)
			throws RepoException {
		// collect the merged branch commit of each merge info path
		ArrayList branchCommits = new ArrayList();
		for (Iterator paths = mergeInfo.entrySet().iterator(); paths.hasNext();) {
			Map.Entry entry = (Map.Entry) paths.next();
			String path = (String) entry.getKey();
			SVNMergeRangeList ranges = (SVNMergeRangeList) entry.getValue();
			addPathRanges(context, commitInfo, revWalk, startRevs, endRevs, branchCommits, path, ranges, merged);
		}
		return branchCommits;
	}

	private void addPathRanges(RepoContext context, CommitInfo commitInfo, RevWalk revWalk, Map startRevs, Map endRevs, List branchCommits, String path,
			SVNMergeRangeList ranges, Set merged) throws RepoException {
		List endRevList = new ArrayList();
		List startRevList = new ArrayList();

		// check for subtree merge info
		if (pathPrefix.length() > 0) {
			// Paths outside the prefix are skipped. The rest lose the prefix but keep a leading
			// slash, so /trunk/sub with prefix trunk becomes /sub before it is appended to the
			// root URL.
			if (!path.startsWith("/" + pathPrefix)) { //$NON-NLS-1$
				return;
			}
			path = path.substring(pathPrefix.length() + 1);
		}
		// see which endpoints are eligible and limit to valid lineage
		long latestCommitRev = -1;
		ObjectRef merged2 = null;

		CommitEntry entries = context.findRemoteNode(SvnUrl.parseEncoded(commitInfo.getRemoteConfig().getRootUrl().toString() + path), commitInfo.getRemoteConfig());
		// A path with no matching remote node adds nothing, not even to merged.
		if (entries == null) {
			return;
		}
		HistoryIndex idx = commitInfo.getRevisionInfo(entries.getInfo().toRef());
		for (SVNMergeRange range : ranges.getRanges()) {
			long endRev = range.getEndRevision();
			// The range start is moved up by one, so a range with start 10 and end 15 is looked up
			// as revisions 11 through 15.
			long startRev = range.getStartRevision() + 1;
			ObjectRef endCommit = idx.getCommitBetween(endRev, startRev);
			ObjectRef startCommit = idx.getFirstCommitBetween(startRev, endRev);
			List commits = idx.getCommitsBetween(startRev, endRev);
			// Commits are recorded as merged before the endpoint check, so a range whose endpoints
			// don't resolve still counts toward the lineage test.
			merged.addAll(commits);

			if (endCommit == null || startCommit == null) {
				continue;
			}

			startRevList.add(startCommit);
			endRevList.add(endCommit);
			// The end commit of the range with the highest end revision becomes the path's tip and
			// the key for its start and end lists.
			if (latestCommitRev < endRev) {
				latestCommitRev = endRev;
				merged2 = endCommit;
			}
		}

		// No range resolved both endpoints, so this path yields no tip.
		if (latestCommitRev == -1) {
			return;
		}
		RevCommit base = revWalk.lookupCommit(merged2.getObjectId());

		// record latest revision
		ObjectRef key = ObjectRef.fromNonZero(base);
		endRevs.put(key, endRevList);
		startRevs.put(key, startRevList);

		branchCommits.add(base);
	}
}

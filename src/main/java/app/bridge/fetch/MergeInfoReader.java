package app.bridge.fetch;

import app.soldevel.CommitEntry;
import app.soldevel.CommitInfo;
import app.soldevel.CommitWalker2;
import app.soldevel.HistoryIndex;
import app.soldevel.RepoContext;
import app.repo.ops.ObjectRef;
import app.repo.ops.SvnUrl;
import app.errors.RepoException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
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

/**
 * Editor that turns an svn:mergeinfo directory property into extra parent commits, added to
 * children for the commit being built.
 */
public class MergeInfoReader extends BaseEditor {

	private final String pathPrefix;

	public MergeInfoReader(FileSink sink, RepoContext context, CommitInfo commitInfo, String pathPrefix) {
		super(sink, context, commitInfo);
		this.pathPrefix = pathPrefix;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void changeDirProperty(String name, SVNPropertyValue value) throws RepoException, IOException {
		// Only string svn:mergeinfo values are handled, and only while the sink has a file
		// present; anything else leaves children unchanged.
		if (!sink.isFilePresent() || value == null || !value.isString() || !"svn:mergeinfo".equals(name)) {
			return;
		}

		for (RevCommit commit : (List<RevCommit>) findEligibleCommits(value.getString())) {
			children.add(ObjectRef.fromNonZero(commit.toObjectId()));
		}
	}

	private List findEligibleCommits(String mergeInfoData) throws RepoException, IOException {
		Map parsed;
		try {
			// Mergeinfo that fails to parse is treated as no merges rather than as an error.
			parsed = SVNMergeInfoUtil.parseMergeInfo(new StringBuffer(mergeInfoData), null);
		} catch (SVNException ex) {
			return Collections.emptyList();
		}
		List commits = new ArrayList();

		ObjectRef headRef = resolveEntry();
		if (headRef == null) {
			return new ArrayList();
		}
		RevWalk revWalk = new RevWalk(repoAccess.getRepository());
		try {
			CommitWalker2 walker = new CommitWalker2(revWalk);
			RevCommit head = revWalk.lookupCommit(headRef.getObjectId());
			Map startRevs = new HashMap();
			Map endRevs = new HashMap();

			boolean valid = true;
			// valid is never cleared in this method, so every path entry is visited.
			for (Iterator paths = parsed.entrySet().iterator(); paths.hasNext() && valid;) {
				Map.Entry entry = (Map.Entry) paths.next();
				String path = (String) entry.getKey();
				SVNMergeRangeList ranges = (SVNMergeRangeList) entry.getValue();
				List endRevList = new ArrayList();
				List startRevList = new ArrayList();
	
				// check for subtree merge info
				if (pathPrefix.length() > 0) {
					if (!path.startsWith("/" + pathPrefix)) { //$NON-NLS-1$
						continue;
					}
					// Strips the leading slash plus the prefix, so with prefix "trunk" the path
					// "/trunk/b" becomes "/b", which is then appended to the repository root URL.
					path = path.substring(pathPrefix.length() + 1);
				}
				// see which endpoints are eligible and limit to valid
				// lineage
				long latestCommitRev = -1;
				ObjectRef merged = null;
	
				// Paths with no node in the repository context are skipped, so mergeinfo for paths
				// the mirror does not track adds nothing.
				CommitEntry entries = repoAccess.findRemoteNode(
						SvnUrl.parseEncoded(nodeStore.getRemoteConfig().getRootUrl().toString() + path), nodeStore.getRemoteConfig());
				if (entries == null) {
					continue;
				}
				HistoryIndex idx = nodeStore.getRevisionInfo(entries.getInfo().toRef());
				for (SVNMergeRange range : ranges.getRanges()) {
					if (!valid) {
						break;
					}
					long endRev = range.getEndRevision();
					// Mergeinfo ranges exclude their start revision, so "5-9" arrives as start 4
					// and the first merged revision is 5.
					long startRev = range.getStartRevision() + 1;
					ObjectRef endCommit = idx.getCommitBetween(endRev, startRev);
					ObjectRef startCommit = idx.getFirstCommitBetween(startRev, endRev);
					// A range whose endpoints don't map to commits is dropped, but the path's
					// other ranges still count.
					if (endCommit == null || startCommit == null) {
						continue;
					}
	
					endRevList.add(endCommit);
					startRevList.add(startCommit);
					// The commit at the highest end revision stands for the whole path; its start
					// and end lists are stored under that commit's key for the range pass below.
					if (latestCommitRev < endRev) {
						latestCommitRev = endRev;
						merged = endCommit;
					}
				}
	
				if (latestCommitRev == -1) {
					continue;
				}
				RevCommit base = revWalk.lookupCommit(merged.getObjectId());
	
				// keep track of the latest commit performed under merge
				// entry
				ObjectRef key = ObjectRef.fromNonZero(base);
				endRevs.put(key, endRevList);
				startRevs.put(key, startRevList);
	
				commits.add(base);
			}
	
			// determine the heads among the merged commits
			List currents = new ArrayList();
			currents.addAll(commits);
			List nexts = new ArrayList();
			Set headSet = new HashSet();
			// Each pass walks topologically from the remaining candidates, excluding what head
			// already reaches. Candidates other than the first commit found are kept for the
			// next pass; that commit becomes a head, and the loop ends once nothing is left to
			// walk or no candidates remain.
			while (true) {
				walker.reset();
				walker.setFilter(RevFilter.ALL);
				walker.sortWith(RevSort.TOPO);
				walker.markUninteresting(head);
				for (Iterator itr = currents.iterator(); itr.hasNext();) {
					RevCommit next = (RevCommit) itr.next();
					walker.markStart(next);
				}
				RevCommit next = walker.first();
	
				if (next == null) {
					break;
				}
	
				nexts.clear();
				for (Iterator itr = currents.iterator(); itr.hasNext();) {
					RevCommit cand = (RevCommit) itr.next();
					if (next.equals(cand)) {
						headSet.add(next);
						continue;
					}
					nexts.add(cand);
				}
				currents = nexts;
				nexts = new ArrayList();
	
				if (currents.size() == 0) {
					break;
				}
			}
	
			// determine if all changesets on tip are merged
			List eligibleCommits = new ArrayList();
			for (Iterator itr = commits.iterator(); itr.hasNext();) {
				// determine if on same lineage
				RevCommit tip = (RevCommit) itr.next();
				// Tips not picked out in the head pass are skipped.
				if (!headSet.contains(tip)) {
					// different lineage, ineligible for commit
					continue;
				}
	
				// determine merge base between merge commit and head
				walker.reset();
				walker.markStart(tip);
				walker.markStart(head);
				walker.setFilter(RevFilter.MERGE_BASE);
				RevCommit mb = walker.first();
				if (mb == null) {
					// no merge base
					continue;
				}
	
				// collect the changesets between the merge base and the tip
				revWalk.reset();
				revWalk.setRevFilter(RevFilter.ALL);
				revWalk.markStart(tip);
				revWalk.markUninteresting(mb);
				Set upToTip = new HashSet();
				for (Iterator itr2 = revWalk.iterator(); itr2.hasNext();) {
					upToTip.add(ObjectRef.fromNonZero((RevCommit) itr2.next()));
				}
	
				// remove merged changesets in ranges
				ObjectRef tipRef = ObjectRef.fromNonZero(tip);
				// Removes the commits each recorded range covers, end inclusive; the start commit
				// is removed separately because the walk excludes it.
				for (int rank = 0; rank < ((List) startRevs.get(tipRef)).size(); rank++) {
					ObjectRef startRef = (ObjectRef) ((List) startRevs.get(tipRef)).get(rank);
					ObjectRef endRef = (ObjectRef) ((List) endRevs.get(tipRef)).get(rank);
	
					revWalk.reset();
					revWalk.markStart(revWalk.lookupCommit(endRef.getObjectId()));
					revWalk.markUninteresting(revWalk.lookupCommit(startRef.getObjectId()));
					for (Iterator itr2 = revWalk.iterator(); itr2.hasNext();) {
						upToTip.remove(ObjectRef.fromNonZero((RevCommit) itr2.next()));
					}
					upToTip.remove(startRef);
				}
	
				// discard changesets that introduce no changes
				boolean stop = false;
				for (Iterator itr2 = upToTip.iterator(); itr2.hasNext();) {
					ObjectRef ref = (ObjectRef) itr2.next();
					RevCommit ref2 = repoAccess.parseCommit(ref);
					// An unknown or root commit left over means the history cannot be checked, so
					// the tip is rejected rather than guessed.
					if (ref2 == null || ref2.getParents().length == 0) {
						// unknown or root commit: the tip is not eligible
						stop = true;
						break;
					}
					if (ref2.getParents().length >= 2) {
						// merge commits are not counted
						itr2.remove();
						continue;
					}
					RevCommit ref3 = repoAccess.parseCommit(ObjectRef.fromNonZero(ref2.getParents()[0]));
					if (ref3 == null) {
						// can't resolve commit, bail out
						stop = true;
						break;
					}
					if (ref3.getTree().equals(ref2.getTree())) {
						// this is a changeset empty of any change,
						// discard
						itr2.remove();
					}
				}
	
				// Any leftover single-parent commit that changes the tree means the tip is only
				// partly merged.
				if (stop || upToTip.size() > 0) {
					continue;
				}
	
				// no changesets with file changes are left on this
				// lineage, so the tip counts as merged
				eligibleCommits.add(tip);
			}
	
			// keep only the commits that share no lineage with another
			// eligible commit
			List parents = eligibleCommits;
			List newHeads = new ArrayList();
			for (Iterator itr = parents.iterator(); itr.hasNext();) {
				RevCommit candidate = (RevCommit) itr.next();
				boolean isHead = true;
				for (Iterator itr2 = parents.iterator(); itr2.hasNext();) {
					RevCommit otherChild = (RevCommit) itr2.next();
					if (candidate.equals(otherChild)) {
						continue;
					}
	
					// a merge base equal to one of the two commits means
					// they are on the same lineage
					revWalk.reset();
					revWalk.markStart(candidate);
					revWalk.markStart(otherChild);
					revWalk.setRevFilter(RevFilter.MERGE_BASE);
					for (Iterator itr3 = revWalk.iterator(); itr3.hasNext();) {
						RevCommit parent = (RevCommit) itr3.next();
						if (candidate.toObjectId().equals(parent) || otherChild.toObjectId().equals(parent)) {
							isHead = false;
							break;
						}
						revWalk.markUninteresting(parent);
					}
				}
				if (isHead) {
					newHeads.add(candidate);
				}
			}
			commits = newHeads;
			return commits;
		} finally {
			revWalk.dispose();
		}
	}

}

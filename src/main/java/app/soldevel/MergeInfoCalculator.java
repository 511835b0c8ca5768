/*
 * Computes Subversion merge info for one git commit. collectMergeInfo combines the merge info
 * stored for the head commit in the ref registry with info derived from its non-first parents.
 * computeMergeInfo then adds the svn:mergeinfo property read from the SVN server at the nearest
 * mapped ancestor, and optionally inherited ranges from the commits since the first parent. Each
 * merged commit is mapped to an SVN path and revision through the context's revision index, and
 * filterMergeInfo coalesces ranges under the configured branch URL. The head commit, the commit
 * list and the branch name are cached on first use, so one instance serves one commitId.
 */
package app.soldevel;

import app.errors.RepoException;
import app.repo.ops.Branch;
import app.repo.ops.ObjectRef;
import app.svn.log.CommitCursor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNMergeRange;
import org.tmatesoft.svn.core.SVNMergeRangeList;
import org.tmatesoft.svn.core.SVNProperties;
import org.tmatesoft.svn.core.io.SVNRepository;

public class MergeInfoCalculator {
	private final RepoContext context;
	private final CommitInfo config;
	private final ObjectRef commitId;
	private final Branch mergeSource;
	
	private boolean includeMerges;
	
	/**
	 * Filled on first use by getMergedCommits and reused afterwards.
	 */
	private List commits;
	private RevCommit head;
	private String branchName;
	
	/**
	 * Joins neighbouring ranges, assuming both the ranges and mergeInvisibility ascend, since idx
	 * only moves forward. Without an array, ranges join when the last end reaches the next start:
	 * [1-5],[5-8],[10-12] gives [1-8],[10-12]. With an array, the first entry past the last end
	 * must be at or after the next start. For [1-3],[7-9] with {2,8}, 2 is skipped, 8 >= 7, and
	 * the result is [1-9].
	 */
	public static SVNMergeRangeList coalesceRanges(SVNMergeRangeList origRanges, long[] mergeInvisibility) {
		SVNMergeRange[] ranges = origRanges.getRanges();
		ArrayList<SVNMergeRange> coalesced = new ArrayList<SVNMergeRange>();
		SVNMergeRange lastRange = null;
		int idx = 0;
		for (SVNMergeRange range : ranges) {
			if (lastRange != null) {
				
				if (mergeInvisibility != null) {
					while (idx < mergeInvisibility.length && mergeInvisibility[idx] <= lastRange.getEndRevision()) {
						idx++;	// skip old invisibility entries
					}
				}
				
				// A joined range is built as inheritable and becomes lastRange, so a chain of
				// joins grows one range until a gap stops it.
				if ((mergeInvisibility != null && idx < mergeInvisibility.length && mergeInvisibility[idx] >= range.getStartRevision()) 
						|| (mergeInvisibility == null && lastRange.getEndRevision() >= range.getStartRevision())) {
					range = new SVNMergeRange(Math.min(lastRange.getStartRevision(), range.getStartRevision()), Math.max(lastRange.getEndRevision(), range.getEndRevision()), true);
				}
				else {
					coalesced.add(lastRange);
				}				
			}
			
			lastRange = range;
		}
		
		if (lastRange != null) {
			coalesced.add(lastRange);
		}
		return SVNMergeRangeList.fromCollection(coalesced);
	}

	public MergeInfoCalculator(RepoContext context, CommitInfo config, Branch mergeSource, ObjectRef commitId) {
		this.context = context;
		this.config = config;
		this.commitId = commitId;
		this.mergeSource = mergeSource;
		
		// Inherited ranges are included unless setIncludeMerges(false) is called.
		this.includeMerges = true;
	}
	
	public void setIncludeMerges(boolean includeMerges) {
		this.includeMerges = includeMerges;
	}
	
	private boolean isIncludeMerges() {
		return includeMerges;
	}
	
	/**
	 * Returns null when collectMergeInfo yields null, so no base-revision lookup is done then.
	 */
	public BranchInfo computeMergeInfo() throws RepoException {
		
		MergeInfo mergeInfo = collectMergeInfo();
		
		// no merge info - return
		if (mergeInfo == null) {
			return null;
		}
		
		// apply merge info recorded at the base revision
		mergeInfo = mergeInfo.mergeWith(getHeadMergeInfo());
		
		// fold in inherited ranges
		if (isIncludeMerges()) {
			mergeInfo = addInheritedInfo(mergeInfo);
		}
		
		return new BranchInfo(mergeInfo);
	}
	
	public MergeInfo collectMergeInfo() throws RepoException {
		
		// combine head commit merge info with merged parents' merge info
		return 
			MergeInfo.merge(headMergeInfo(),
					mergeParentInfo());
		
	}

	public MergeInfo filterMergeInfo(MergeInfo mergeInfo) throws RepoException {
		if (mergeInfo == null) {
			return null;
		}
		// filter modules not in this branch
		
		String branchName = config.getRelativeUrl();
		
		// The TreeMap copies the ranges, so setValue below changes this copy, ordered by path.
		Map mergeRanges = new TreeMap(mergeInfo.getRanges());
		
		Layout layout = config.getRemoteConfig().getBranchConfig();
		
		Iterator<Map.Entry> it = mergeRanges.entrySet().iterator();
		
		while (it.hasNext()) {
			Map.Entry entry = it.next();
			String path = (String) entry.getKey();
			
			path = PathUtils.stripLeadingSlash(path);
			
			// Entries outside the branch URL, or without a matching branch spec, are not removed;
			// they are kept in the result unchanged. Only matching entries are coalesced.
			if (!PathUtils.isPathPrefix(path, branchName, false)) {
				// merge range not in branch layout
				continue;
			}
			
			// The path relative to the branch URL selects the branch spec.
			Branch branchOfPath = layout.findSpecForBranchPath(PathUtils.removePathPrefix(branchName, path));
			
			if (branchOfPath == null) {
				continue;
			}
			
			// coalesce ranges across the branch's listed revisions
			long[] emptyMergeRevisions = config.getRevisionInfo(branchOfPath.toRef()).getAllRevisions();
			// The branch's listed revisions serve as the invisibility array for coalesceRanges.
			SVNMergeRangeList ranges = (SVNMergeRangeList) entry.getValue();
			ranges = coalesceRanges(ranges, emptyMergeRevisions);
			
			entry.setValue(ranges);
		}
		
		return new MergeInfo(mergeRanges);		
	}
	
	private MergeInfo addInheritedInfo(MergeInfo mergeInfo) throws RepoException {
		if (mergeInfo == null) {
			return null;
		}
		
		// Inherited ranges are filtered first; when that yields null, the input is returned as is.
		MergeInfo inheritedMergeInfo = inheritedMergeInfo();
		if (inheritedMergeInfo == null) {
			return mergeInfo;
		}
		
		return mergeInfo.mergeWith(inheritedMergeInfo);
	}

	private MergeInfo inheritedMergeInfo() throws RepoException {
		return filterMergeInfo(collectInheritedRanges());
	}

	private MergeInfo collectInheritedRanges() throws RepoException {
		MergeInfoBuilder ranges = new MergeInfoBuilder(getBranchName());
			
		// Each commit since the first parent adds at most one path and revision to the builder.
		for (RevCommit commit : (List<RevCommit>) getMergedCommits()) {
			ranges = addCommitMergeInfo(ranges, commit);
		}
			
		return ranges.build();
	}

	private MergeInfoBuilder addCommitMergeInfo(MergeInfoBuilder ranges, RevCommit commit) throws RepoException {
		ObjectRef commitRef = Check.requireNonNull(ObjectRef.fromNonZero(commit.getId()));
		
		BranchLocator commitMatch = context.getRevisionIndex().loadCommit(commitRef);
		
		if (commitMatch == null) {
			return ranges; // we don't store anything for unmapped revisions 
		}
		
		CommitEntry config = context.findRemoteFor(commitMatch);
		
		// Commits whose locator has no remote entry are skipped as well. Otherwise the remote path
		// and the locator's minimal revision are recorded.
		if (config == null) {
			return ranges;
		}
		
		ranges.addRevision(config.getInfo().getPath(), commitMatch.getMinimalRevision());
		return ranges;
	}
	
	private MergeInfo headMergeInfo() throws RepoException {
		return context.getRefRegistry()
			.lookupPack(ObjectRef.wrap(headCommit()))
			.getMergeInfo(); 
	}
	
	/**
	 * Compute merge info from parent and merged commits.
	 */
	private MergeInfo mergeParentInfo() throws RepoException {
		// A commit with one parent or none, or a calculator with no merge source, contributes no
		// parent merge info.
		if (headCommit().getParentCount() <= 1) {
			return null;
		}
		
		if (mergeSource == null) {
			return null;
		}
		
		List mergedCommits = listMergedCommits(parentCommits());
		
		return mergeCommits(mergedCommits);
	}
	
	private MergeInfo getHeadMergeInfo() throws RepoException {
		
		String headMergeInfo = readHeadMergeInfo();
		
		return MergeInfo.parse(headMergeInfo);
	}

	private String readHeadMergeInfo() throws RepoException {
		ObjectRef baseRevisionRef = findBaseRevision();
		if (baseRevisionRef == null) { // no usable revision in ancestry?
			return null;
		}
		
		return readMergeInfo(baseRevisionRef);
	}

	private String readMergeInfo(ObjectRef commitRef) throws RepoException {
		BranchLocator baseRevisionMatch = context.getRevisionIndex().loadCommit(commitRef);
		if (baseRevisionMatch == null) { // no mapped parents at all?
			return null;
		}
		
		CommitEntry baseConfig = context.findRemoteFor(baseRevisionMatch);
		if (baseConfig == null) { // no mapped config?
			return null;
		}

		String baseRepoRoot = baseConfig.getInfo().getPath();
		// The merge info is read at the root path of the remote entry, at the commit's minimal
		// revision.
		String targetPath = baseRepoRoot;

		return fetchMergeInfo(targetPath, baseRevisionMatch.getMinimalRevision());
	}

	private ObjectRef findBaseRevision() throws RepoException {
		// look for an ancestor commit with an assigned SVN revision
		
		ObjectRef commitRef = ObjectRef.wrap(headCommit());
		
		// countCommits runs on the view before getCommit is read. fromNonZero turns the result
		// into the base reference, which readHeadMergeInfo treats as absent when null.
		BranchSyncState branchSyncState = context.openCommitView(commitRef);
		branchSyncState.countCommits();
		return ObjectRef.fromNonZero(branchSyncState.getCommit());
	}
	
	
	private String fetchMergeInfo(String repoPath, long revisionNumber) throws RepoException {
		SVNProperties props = new SVNProperties();
		SVNRepository repository = config.getRepository();
	
		try {
			// getDir fills props with the directory's properties at that revision; the entry list
			// is discarded.
			repository.getDir(repoPath, revisionNumber, props, new ArrayList());
		} catch (SVNException e) {
			throw RepoException.wrap(e);
		}
		finally {
			// The session is closed on both success and failure; an SVNException is rethrown
			// wrapped as RepoException.
			repository.closeSession();
		}
		return props.getStringValue("svn:mergeinfo");
	}

	private RevCommit firstParent() throws RepoException {
		return parentCommits()[0];
	}

	private RevCommit headCommit() throws RepoException {
		// Parsed once and cached; every later call returns the same RevCommit.
		if (head == null) {
			head = context.parseCommit(commitId);
		}
		return head;
	}
	
	private RevCommit[] parentCommits() throws RepoException {
		RevCommit[] parents = headCommit().getParents();
		
		Check.requireNonNull(parents);		
		
		return parents;
	}
	
	private MergeInfo mergeCommits(List mergedCommits) throws RepoException {
		
		MergeInfo mergeInfo = null;
		
		// One AncestryWalk from the head commit is shared by all merged commits.
		AncestryWalk walk = new AncestryWalk(context, headCommit());
		for (RevCommit commit : (List<RevCommit>) mergedCommits) {
			mergeInfo = MergeInfo.merge(mergeInfo, mergeCommitInfo(walk, 
					commit));
		}
		return mergeInfo;
	}

	private MergeInfo mergeCommitInfo(AncestryWalk walk, RevCommit commit) throws RepoException {
		return 
			filterMergeInfo(commitMergeInfo(walk, 
					commit));
	}

	private List listMergedCommits(RevCommit[] parents) throws RepoException {
		// Starts from every parent except the first and keeps only the commits CommitFilter
		// accepts. The walker is closed even when the walk throws.
		CommitWalker3 revWalk = new CommitWalker3(context);
		
		// Follows all parents, so only the commits the filter matches are returned.
		revWalk.setFirstParentOnly(false);	
		
		revWalk.setFilter(new CommitFilter(context));
		try {
			return walkMergedCommits(parents, revWalk);
		}
		finally {
			revWalk.close();
		}
	}

	private List walkMergedCommits(RevCommit[] parents, CommitWalker3 revWalk) throws RepoException {
		addParentsToWalk(parents, revWalk);
		return collectWalkedCommits(revWalk);
	}

	private List collectWalkedCommits(CommitWalker3 revWalk) throws RepoException {
		List commits = new ArrayList();
		CommitCursor iterator = revWalk.open();
		while (iterator.hasNext()) {
			RevCommit commit = (RevCommit) iterator.next();
			
			if (commit == null) {
				continue;
			}
			
			// A commit already collected is not added again; each new one is parsed again through
			// the context before being stored.
			if (!commits.contains(commit)) {
				ObjectRef commitRef = Check.requireNonNull(ObjectRef.fromNonZero(commit));
				
				commits.add(context.parseCommit(commitRef));
			}
		}
		return commits;
	}

	private void addParentsToWalk(RevCommit[] parents, CommitWalker3 revWalk) {
		// skip the first parent
		for (int i = 1; i < parents.length; ++i) {
			// For a two-parent merge only parents[1] becomes a start point.
			ObjectRef parentCommitRef = Check.requireNonNull(ObjectRef.fromNonZero(parents[i]));
			revWalk.addStart(parentCommitRef);
		}
	}

	private MergeInfo commitMergeInfo(AncestryWalk walk, RevCommit commit) throws RepoException {
		// For any other commit, ranges from its mapped ancestors are merged with the svn:mergeinfo
		// read at its own mapped revision.
		if (firstParent().getId().equals(commit.getId())) { // skip the first parent
			return null;
		}
		else {
			return 
					MergeInfo.merge(branchMergeInfo(walk, commit),
					MergeInfo.parse(readMergeInfo(ObjectRef.wrap(commit))) // merged commit may contain its own merge info
					);
		}
	}

	private MergeInfo branchMergeInfo(AncestryWalk walk, RevCommit commit) throws RepoException {
		MergeInfoBuilder ranges = new MergeInfoBuilder(getBranchName());
		
		// Each ancestor listed by the shared walk adds its path and revision when it maps to a
		// remote entry.
		for (RevCommit ancestorCommit : 
			(List<RevCommit>) walk.walk(commit).getCommits()) {
			
			addCommitMergeInfo(ranges, ancestorCommit);
		}
		
		return ranges.build();
	}

	private List commitsSince(RevCommit commit) throws RepoException {
		return BranchResolver.listCommitEntries(context, commit);
	}

	/**
	 * Walks from the given commit until one of the permitted commits is reached.
	 * @param commit
	 * @return list of the walked commits, including the one that stopped the walk
	 * @throws RepoException
	 */
	private List walkUntil(RevCommit commit, List permittedCommits) throws RepoException {
		List foundCommits = new ArrayList();
		// The RevWalk is disposed in the finally block whether the loop returns early or not.
		RevWalk revWalk = new RevWalk(context.getRepository()); 
		try {
			CommitCursor iterator = BranchResolver.newCommitIterator(revWalk, commit);
			while (iterator.hasNext()) {
				RevCommit listedCommit = (RevCommit) iterator.next();
				
				foundCommits.add(listedCommit);
				
				if (permittedCommits.contains(listedCommit)) {
					return foundCommits;
				}
			}
			return foundCommits;
		}
		finally {
			revWalk.dispose();
		}
	}


	private List getMergedCommits() throws RepoException {
		// Lists the commits after the first parent once and caches them for later calls.
		if (commits == null) {
			RevCommit fromCommit = firstParent();
			commits = commitsSince(fromCommit);
		}
		return commits;
	}

	private String getBranchName() throws RepoException {
		if (branchName == null) {
			// Read from the config once; later calls return the cached value.
			branchName = config.getRelativeUrl();
		}
		return branchName;
	}

}

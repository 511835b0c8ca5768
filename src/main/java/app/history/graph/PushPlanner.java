/*
 * Turns local commits into an ordered schedule of branch points and pushes each point as a dcommit
 * command. buildPushSchedule groups the commits per branch slice and rejects slices that share a
 * commit. It then picks branch points, optionally resolves commit dependencies and fails if remote
 * refs already hold them, and builds and compacts a BranchGraph. pushRefs walks that graph in
 * order and can carry on past failures. dependencyCheck is read at each build.
 */
package app.history.graph;

import app.soldevel.BranchMapper;
import app.soldevel.Check;
import app.soldevel.RepoContext;
import app.repo.ops.BranchName;
import app.repo.ops.BranchPoint;
import app.repo.ops.DcommitCommand;
import app.repo.ops.ProgressMonitor;

import app.errors.AbortException;
import app.errors.PushConflictException;
import app.errors.RepoException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PushPlanner {
	
	private final RepoContext repository;
	/**
	 * Local commits to push; they are also removed from the remote refs before those refs are
	 * searched for dependency commits.
	 */
	private final Collection commits;
	private final Map skips;
	/**
	 * When true, builds use DeduplicatingCommitSelector and resolve dependencies even without
	 * allSlices. It is read at each build, not at construction.
	 */
	private boolean dependencyCheck;
	
	public PushPlanner(RepoContext repository, Collection commits) {
		this(repository, commits, Collections.EMPTY_MAP);
	}
	
	public PushPlanner(RepoContext repository, Collection commits, Map skips) {
		this.repository = repository;
		this.commits = commits;
		this.skips = skips;
		this.dependencyCheck = false;
	}
	
	public void setDependencyCheck(boolean value) {
		this.dependencyCheck = value;
	}

	/**
	 * Without failFast, failures go to errors (if not null) and the loop continues, skipping
	 * points that hang on an earlier failure. With failFast, AbortException is rethrown. Any other
	 * RepoException propagates in both modes.
	 */
	public void pushRefs(BranchGraph schedule, BranchMapper mapper, boolean failFast, ProgressMonitor monitor, Map errors)
	throws RepoException {
		List branches = schedule.getBranches();
		Set failedBranches = new HashSet();
		for (Iterator i = branches.iterator(); i.hasNext(); ) {
			BranchPoint next = (BranchPoint) i.next();
			BranchPoint dep = null;
			if (!failFast) {
				// Only earlier points can be in failedBranches, so the getBranches order decides
				// which dependents are caught.
				for (Iterator j = schedule.getDependents(next).iterator(); j.hasNext(); ) {
					BranchPoint depBp = (BranchPoint) j.next();
					if (failedBranches.contains(depBp)) {
						dep = depBp;
						break;
					}
				}
				if (dep == null) {
					// A failed point on the same branch with an equal or larger offset also blocks
					// this one: a failure at offset 5 skips a later point at offset 3.
					for (Iterator j = failedBranches.iterator(); j.hasNext(); ) {
						BranchPoint depBp = (BranchPoint) j.next();
						if (depBp.getBranch().equals(next.getBranch()) && depBp.getOffset() >= next.getOffset()) {
							dep = depBp;
							break;
						}
					}
				}
				if (dep != null) {
					// Marked as failed so the skip cascades to points that depend on this one.
					failedBranches.add(next);
					if (errors != null) {
						errors.put(next.getBranch(), new RepoException("Pushing " + next.getBranch() + " depends on pushing " + dep.getBranch()));
					}
					continue;
				}
			}
			try {
				pushRef(next, mapper, monitor);
			}
			catch (AbortException ex) {
				if (failFast) {
					throw ex;
				}
				else {
					failedBranches.add(next);
					if (errors != null) {
						// Keyed by branch name, so a later failure on the same branch replaces an
						// earlier entry.
						errors.put(next.getBranch(), ex);
					}
					Check.getLogger().warn("Failed to push " + next.getBranch() + " wiith skip=" + next.getOffset() + "; continuing with other refs (if any)", ex);
				}
			}
		}
	}
	
	public void pushPlanned(BranchMapper mapper, boolean failFast, boolean allSlices, ProgressMonitor monitor, Map errors)
	throws RepoException {
		BranchGraph schedule = buildPushSchedule(allSlices);
		pushRefs(schedule, mapper, failFast, monitor, errors);
	}

	/**
	 * Runs the same steps as buildPushSchedule, with three differences: it uses skipRefs, skips
	 * the slice conflict check, and returns the remote slices holding dependency commits instead
	 * of throwing.
	 */
	public Collection findMissingCommits(Map skipRefs, boolean allSlices) throws RepoException {
		PushableSliceMap inputMap = buildCommitMap(commits, skipRefs);
		BranchPointSet slices = detectPushSlices(inputMap, allSlices);
		CommitDependencies deps = computeDependencies(slices, inputMap, allSlices);
		Collection missing = deps.getCommits();
		if (missing.size() > 0) {
			Collection remoteRefs = repository.listMappedRefs();
			Collection commitsOnRemote = difference(remoteRefs, commits);
			PushableSliceMap refMap = buildCommitMap(commitsOnRemote, Collections.EMPTY_MAP);
			Collection intersection = findSharedSlices(refMap, missing);
			return intersection;
		}
		else {
			return Collections.EMPTY_SET;
		}
	}

	public BranchGraph buildPushSchedule(boolean allSlices) throws RepoException {
		PushableSliceMap inputMap = buildCommitMap(commits, skips);
		// Two slices sharing a commit stop the build here with a RepoException that names one
		// shared commit.
		checkSliceConflicts(inputMap);
		Check.getLogger().info("Pushable commits loaded");
		
		BranchPointSet slices = detectPushSlices(inputMap, allSlices);
		Check.getLogger().info("Push slices detected");

		CommitDependencies deps = computeDependencies(slices, inputMap, allSlices);
		Check.getLogger().info("Push dependencies calculated");
		
		Collection missing = deps.getCommits();
		// Remote refs are listed only when dependencies exist; a remote slice holding any of them
		// aborts the build with PushConflictException.
		if (missing.size() > 0) {
			Collection remoteRefs = repository.listMappedRefs();
			Collection commitsOnRemote = difference(remoteRefs, commits);
			PushableSliceMap refMap = buildCommitMap(commitsOnRemote, Collections.EMPTY_MAP);
			Collection intersection = findSharedSlices(refMap, missing);
			if (intersection.size() > 0) {
				throw new PushConflictException(intersection);
			}
		}
		
		BranchDependents sliceRel = BranchDependents.build(slices, inputMap, deps);
		Check.getLogger().info("Push slices dependencies calculated");
		
		BranchGraph schedule = BranchGraph.create(slices, sliceRel);
		Check.getLogger().info("Push schedule created");
		schedule = schedule.compact();
		Check.getLogger().info("Push schedule optimized");
		
		return schedule;
	}
	
	private PushableSliceMap buildCommitMap(Collection commits, Map skips) throws RepoException {
		CommitSelector mapBuilder = newMapBuilder();
		return mapBuilder.select(commits, skips);
	}
	
	private CommitSelector newMapBuilder() {
		if (dependencyCheck) {
			return new DeduplicatingCommitSelector(repository);
		}
		else {
			return new BranchCommitSelector(repository);
		}
	}

	private void addRefSpec(DcommitCommand spec, BranchPoint current) {
		spec.setRemoteUrl(current.getBranch());
		spec.setMaxCommits(current.getOffset());
	}

	/**
	 * The point's offset becomes the command's max commit count, and its branch becomes the remote
	 * URL.
	 */
	private DcommitCommand createRefSpec(BranchPoint current, BranchMapper mapper) {
		DcommitCommand spec = mapper.mapBranch(current.getBranch());
		addRefSpec(spec, current);
		return spec;
	}

	private void pushRef(BranchPoint current, BranchMapper mapper, ProgressMonitor monitor)
	throws RepoException {
		DcommitCommand spec = createRefSpec(current, mapper);
		spec.perform(monitor);
	}
	
	private CommitDependencies computeDependencies(BranchPointSet slices,
	PushableSliceMap inputMap, boolean allSlices) throws RepoException {
		// Dependencies are resolved only for allSlices or dependencyCheck; otherwise
		// CommitDependencies.EMPTY is returned.
		return (allSlices || dependencyCheck)
			? CommitDependencies.resolve(repository, slices, inputMap)
			: CommitDependencies.EMPTY;
	}

	private void checkSliceConflicts(PushableSliceMap inputMap) throws RepoException {
		Set allSlices = inputMap.getSlices();
		for (Iterator i = allSlices.iterator(); i.hasNext(); ) {
			BranchName x = (BranchName) i.next();
			Collection others = excludeSlice(allSlices, x);
			verifyNoOverlap(x, inputMap.getCommits(x), others, inputMap);
		}
	}
	
	/**
	 * Matches every remote commit against every change with equals, and records each matching
	 * remote slice as a point at offset 0.
	 */
	private Collection findSharedSlices(PushableSliceMap refMap, Collection changes) {
		Set shared = new HashSet();
		for (Iterator sliceIt = refMap.getSlices().iterator(); sliceIt.hasNext(); ) {
			BranchName refBn = (BranchName) sliceIt.next();
			for (Iterator ref = refMap.getCommits(refBn).iterator(); ref.hasNext(); ) {
				CommitNode refNode = (CommitNode) ref.next();
				for (Iterator chg = changes.iterator(); chg.hasNext(); ) {
					CommitNode chgNode = (CommitNode) chg.next();
					if (refNode.equals(chgNode)) {
						shared.add(new BranchPoint(refBn, 0));
					}
				}
			}
		}
		return shared;
	}

	private Collection difference(Collection source, Collection diff) {
		Set result = new HashSet();
		result.addAll(source);
		result.removeAll(diff);
		return result;
	}

	/**
	 * With allSlices there is one point per merge-separated segment, taken from sliceStarts;
	 * otherwise there is one point per slice at its map offset.
	 */
	private BranchPointSet detectPushSlices(PushableSliceMap inputMap, boolean allSlices) throws RepoException {
		BranchPointSet result = new BranchPointSet();
		Set slices = inputMap.getSlices();
		for (Iterator i = slices.iterator(); i.hasNext(); ) {
			BranchName bn = (BranchName) i.next();
			if (allSlices) {
				int[] startOffsets = sliceStarts(bn, inputMap);
				for (int j = 0; j < startOffsets.length; j++) {
					result.add(new BranchPoint(bn, startOffsets[j]));
				}
			}
			else {
				int offset = inputMap.getOffset(bn);
				result.add(new BranchPoint(bn, offset));
			}
		}
		return result;
	}

	/**
	 * A new segment starts after each merge commit. Example: commits a, b (two parents), c, d at
	 * map offset 3. Here a adds 0+3=3, b moves start to 2, and c adds 2+3=5, giving [3, 5]. A
	 * trailing merge opens no segment, and no commits gives an empty array.
	 */
	private int[] sliceStarts(BranchName bn, PushableSliceMap inputMap) throws RepoException {
		ArrayList startList = new ArrayList();
		List commits = inputMap.getCommits(bn);
		int offset = inputMap.getOffset(bn);
		int i = 0;
		int start = 0;
		for (Iterator j = commits.iterator(); j.hasNext(); ++i) {
			CommitNode node = (CommitNode) j.next();
			if (i == start) {
				startList.add(Integer.valueOf(start + offset));
			}
			if (node.parentCount() > 1) {
				start = i + 1;
			}			
		}
		return toIntArray(startList);
	}
	
	private int[] toIntArray(ArrayList list) {
		int[] result = new int[list.size()];
		for (int i = 0; i < list.size(); ++i) {
			result[i] = ((Integer) list.get(i)).intValue();
		}
		return result;		
	}

	/**
	 * Throws on the first commit of bn that is found in any other slice's list.
	 */
	private void verifyNoOverlap(BranchName bn, List commits, Collection allSlices, PushableSliceMap inputMap)
	throws RepoException {
		for (Iterator x = allSlices.iterator(); x.hasNext(); ) {
			BranchName otherBn = (BranchName) x.next();
			List others = inputMap.getCommits(otherBn);
			for (Iterator commitIt = commits.iterator(); commitIt.hasNext(); ) {
				CommitNode commit = (CommitNode) commitIt.next();
				if (others.contains(commit)) {
					throw new RepoException("Cannot push a " + bn + " and " + otherBn
					+ " at the same time: their commits intersect (e.g. "
					+ commit.getCommitId() + ")");
				}
			}
		}
	}

	/**
	 * Copies the set because getSlices returns the map's live key set, and removing from that set
	 * would drop the slice from the map.
	 */
	private Collection excludeSlice(Collection allSlices, BranchName x) {
		Set result = new HashSet();
		result.addAll(allSlices);
		result.remove(x);
		return result;
	}
}

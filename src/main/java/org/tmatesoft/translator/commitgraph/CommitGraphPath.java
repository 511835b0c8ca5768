/*
 * A run of commits from the commit that starts it toward one of that commit's parents, together
 * with the branch guesses computed for it. CommitNodeBuilder.linkParentPaths creates it with the
 * parent position as index and adds the first node with extendShelf. Each plain commit on the way
 * appends itself with extendJoin. The commit where the run stops appends itself with extendFork;
 * then computeFromList and copyFrom set the shelf level and candidates, and freeze closes it.
 * Every extend step gives each HistoryProcessor its own pending state, looked up by SourceKind, so
 * state built on earlier steps carries into later ones.
 */
package org.tmatesoft.translator.commitgraph;

import app.soldevel.Check;
import org.tmatesoft.translator.change.BranchCandidate;
import org.tmatesoft.translator.change.CountAccumulator;
import org.tmatesoft.translator.change.Rating;
import org.tmatesoft.translator.suggest.HintPair;
import org.tmatesoft.translator.suggest.HistoryProcessor;
import org.tmatesoft.translator.suggest.ProcessingStep;
import org.tmatesoft.translator.suggest.RankedResult;
import org.tmatesoft.translator.suggest.ScoreAccumulator;
import org.tmatesoft.translator.suggest.ShelfLevel;
import org.tmatesoft.translator.suggest.TerminalStep;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CommitGraphPath
		implements CommitPath
{

	/**
	 * index is the parent position chosen by CommitNodeBuilder; candidates stay empty and the
	 * level stays ZERO until computeFromList or copyFrom runs.
	 */
	public CommitGraphPath(int index) {
		this.index = index;
		nodes = new ArrayList();
		// Sized for one pending state per SourceKind value.
		pendingBranches = new ArrayList(SourceKind.values().length);
		candidates = new ArrayList();
		shelfProbability = ShelfLevel.ZERO;
	}

	public List getBranchCandidates() {
		return candidates;
	}

	public ShelfLevel getShelfProbability() {
		return shelfProbability;
	}


	public boolean containsNode(DiffNode node)
	{
		return getNodes().contains(node);
	}

	public DiffNode getFirstNode() {
		Check.check(!nodes.isEmpty());
		return (DiffNode)nodes.get(0);
	}

	public int getIndex() {
		return index;
	}

	public DiffNode getLastNode() {
		Check.check(!nodes.isEmpty());
		return (DiffNode)nodes.get(nodes.size() - 1);
	}

	@Override
	public List getNodes() {
		return getNodeList();
	}

	private List getNodeList() {
		return nodes;
	}


	// Uses the last pending state of the processor's type, creating one when none exists.
	private BranchKeyProvider findOrCreateBranch(HistoryProcessor processor)
	{
		BranchKeyProvider branch = null;
		for(Iterator it = pendingBranches.iterator(); it.hasNext(); )
		{
			BranchKeyProvider other = (BranchKeyProvider)it.next();
			if(other.getKey() == processor.getType())
				branch = other;
		}

		if(branch == null)
		{
			// After computeFromList or freeze, pendingBranches is an immutable empty list, so
			// creating a state then would throw UnsupportedOperationException.
			branch = processor.createState();
			pendingBranches.add(branch);
		}
		return branch;
	}

	private ResultSource findMatch(List attributes, HistoryProcessor processor) {
		// Takes the first attribute whose result equals the processor's type; when the commit
		// produced none for it, null is passed on to the processor as is.
		ResultSource match = null;
		for(Iterator it = attributes.iterator(); it.hasNext(); )
		{
			ResultSource attribute = (ResultSource)it.next();
			if(processor.getType().equals(attribute.getResult()))
			{
				match = attribute;
				break;
			}
		}

		return match;
	}

	/**
	 * Starts the path. The ProcessingStep carries the commit's entries, the paths arriving at the
	 * commit, its attribute, this path's index and the commit's parent count.
	 */
	void extendShelf(CommitGraphNode node, List attributes, List processors, Set references, int antecedentsAmount)
	{
		nodes.add(node);
		for(Iterator it = processors.iterator(); it.hasNext(); )
		{
			HistoryProcessor processor = (HistoryProcessor)it.next();
			BranchKeyProvider pendingBranch = findOrCreateBranch(processor);
			ResultSource attribute = findMatch(attributes, processor);
			processor.processStep(pendingBranch, new ProcessingStep(references, node.getRelated(), attribute, index, antecedentsAmount));
		}

	}

	/**
	 * Appends a commit that continues the path; the HintPair holds its attribute and its position,
	 * nodes.size() - 1, e.g. 2 for the third node.
	 */
	void extendJoin(CommitGraphNode node, List sources, List provider)
	{
		nodes.add(node);
		for(Iterator it = provider.iterator(); it.hasNext(); )
		{
			HistoryProcessor processor = (HistoryProcessor)it.next();
			BranchKeyProvider pendingBranch = findOrCreateBranch(processor);
			ResultSource source = findMatch(sources, processor);
			processor.processMerge(pendingBranch, new HintPair(source, nodes.size() - 1));
		}

	}

	/**
	 * Appends the commit where the path stops. branchIndex is that commit's parent count as passed
	 * by computeTransitions, and the step also carries the node's isDeleted flag.
	 */
	void extendFork(CommitGraphNode node, List attributes, int branchIndex, List processors)
	{
		nodes.add(node);
		for(Iterator it = processors.iterator(); it.hasNext(); )
		{
			HistoryProcessor processor = (HistoryProcessor)it.next();
			BranchKeyProvider pendingBranch = findOrCreateBranch(processor);
			ResultSource resultSource = findMatch(attributes, processor);
			processor.processTerminal(pendingBranch, new TerminalStep(resultSource, node.getRelated(), node.isDeleted(), nodes.size() - 1, branchIndex));
		}

	}

	void computeFromList(List list)
	{
		// The shelf level goes first because computeCandidates passes it to findLinks; clearing
		// pendingBranches afterwards drops the per-processor states.
		shelfProbability = computeShelf(list);
		candidates = computeCandidates(list);
		pendingBranches = Collections.emptyList();
	}

	void copyFrom(RankedResult pending)
	{
		// Overwrites what computeFromList set; the hint list is stored without copying here, and
		// freeze later wraps it.
		shelfProbability = pending.getLevel();
		List hints = pending.getHints();
		candidates = hints;
	}

	void freeze()
	{
		// Read-only views from here on; pendingBranches is emptied even when computeFromList did
		// not run.
		nodes = Collections.unmodifiableList(nodes);
		candidates = Collections.unmodifiableList(candidates);
		pendingBranches = Collections.emptyList();
	}

	private ShelfLevel computeShelf(List processors) {
		// Averages only the levels that processors report as non-null.
		ScoreAccumulator probabilityCounter = new ScoreAccumulator();
		for(Iterator it = processors.iterator(); it.hasNext(); )
		{
			HistoryProcessor processor = (HistoryProcessor)it.next();
			BranchKeyProvider branch = findOrCreateBranch(processor);
			ShelfLevel level = processor.getLevel(branch);
			if(level != null)
				probabilityCounter.add(level);
		}

		return probabilityCounter.average();
	}

	// Sums the ratings per branch over all processors and keeps the positive ones, sorted.
	private List computeCandidates(List processors) {
		// One CountAccumulator per RefEntry, so the map relies on RefEntry equals and hashCode;
		// each processor's rating for that branch goes through setValue.
		Map accumulators = new HashMap();
		for(Iterator it = processors.iterator(); it.hasNext(); )
		{
			HistoryProcessor processor = (HistoryProcessor)it.next();
			BranchKeyProvider branch = findOrCreateBranch(processor);
			List candidatesResult = processor.findLinks(branch, shelfProbability);
			Iterator candidateIterator = candidatesResult.iterator();
			while(candidateIterator.hasNext())
			{
				BranchCandidate branchCandidate = (BranchCandidate)candidateIterator.next();
				RefEntry entry = branchCandidate.getBranch();
				CountAccumulator accumulator = (CountAccumulator)accumulators.get(entry);
				if(accumulator == null)
				{
					accumulator = new CountAccumulator();
					accumulators.put(entry, accumulator);
				}
				accumulator.setValue(branchCandidate.getRating());
			}
		}

		List candidatesResult = new ArrayList();
		for(Iterator it = accumulators.entrySet().iterator(); it.hasNext(); )
		{
			Map.Entry entry = (Map.Entry)it.next();
			RefEntry key = (RefEntry)entry.getKey();
			Rating rating = ((CountAccumulator)entry.getValue()).getValue();
			// A rating value of 0 or less drops the branch from the result.
			if(rating.getValue() <= 0)
				continue;
			candidatesResult.add(BranchCandidate.create(key, rating));
		}

		// Sorted by BranchCandidate's natural order.
		Collections.sort(candidatesResult);
		return candidatesResult;
	}

	/**
	 * Equality and hashCode cover index, nodes, pendingBranches and the shelf level, the last by
	 * identity, so both change as the path grows.
	 */
	public boolean equals(Object o)
	{
		if(this == o)
			return true;
		if(o == null || getClass() != o.getClass())
			return false;
		CommitGraphPath zgCommitGraphPath = (CommitGraphPath)o;
		if(index != zgCommitGraphPath.index)
			return false;
		if(!pendingBranches.equals(zgCommitGraphPath.pendingBranches))
			return false;
		if(!nodes.equals(zgCommitGraphPath.nodes))
			return false;
		return shelfProbability == zgCommitGraphPath.shelfProbability;
	}

	public int hashCode()
	{
		int result = index;
		result = 31 * result + nodes.hashCode();
		result = 31 * result + pendingBranches.hashCode();
		result = 31 * result + shelfProbability.hashCode();
		return result;
	}

	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("CommitGraphPath[");
		sb.append(" from ");
		// The isEmpty checks avoid the Check failure in getFirstNode and getLastNode for a path
		// with no nodes.
		if(nodes.isEmpty())
			sb.append("<unavailable>");
		else
			sb.append(getFirstNode());
		sb.append('@');
		sb.append(index);
		sb.append(' ');
		sb.append(" to ");
		if(nodes.isEmpty())
			sb.append("<unavailable>");
		else
			sb.append(getLastNode());
		sb.append(" branch candidates {");
		for(int i = 0; i < candidates.size(); i++)
		{
			sb.append((BranchCandidate)candidates.get(i));
			if(i != candidates.size() - 1)
				sb.append(", ");
		}

		sb.append("}");
		sb.append(" shelf probability=").append(shelfProbability);
		sb.append(']');
		return sb.toString();
	}

	private final int index;
	/**
	 * Commits in path order, starting commit first.
	 */
	private List nodes;
	/**
	 * Pending processor states while the path is built; empty after computeFromList or freeze.
	 */
	private List pendingBranches;
	/**
	 * Sorted by computeCandidates or taken as is from copyFrom.
	 */
	private List candidates;
	private ShelfLevel shelfProbability;
}

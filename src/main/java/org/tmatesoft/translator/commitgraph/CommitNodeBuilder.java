/*
 * Builds one CommitGraphNode while also being the RevCommit that holds the commit's parsed data.
 * attachAttributes reads the commit into a NodeInfo and asks each HistoryProcessor for an
 * attribute. build then records this commit as a child of each parent, extends or ends the paths
 * that reach it, starts new ones toward its parents and freezes the node. Every parent must be a
 * CommitNodeBuilder. A commit must also be built before its parents, because it registers in their
 * child sets and hands them paths they extend or end.
 */
package org.tmatesoft.translator.commitgraph;

import app.soldevel.Check;
import app.repo.ops.ObjectRef;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.jgit.lib.AnyObjectId;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.revwalk.RevCommit;
import org.tmatesoft.translator.suggest.HintRanker;
import org.tmatesoft.translator.suggest.HistoryProcessor;
import org.tmatesoft.translator.suggest.RankedResult;

public class CommitNodeBuilder extends RevCommit {

	public CommitNodeBuilder(AnyObjectId id) {
		super(id);
		// copy yields an immutable ObjectId, detached from the id passed in.
		ObjectRef commitId = ObjectRef.wrap(id.copy());
		node = new CommitGraphNode(commitId);
		attributes = new ArrayList();
		childNodes = null;
	}

	/**
	 * Needs the commit body parsed, since buildInfo checks for it; null attributes are skipped, so
	 * each processor adds at most one.
	 */
	void attachAttributes(List processors)
	{
		NodeInfo info = buildInfo();
		node.setInfo(info);
		for(Iterator it = processors.iterator(); it.hasNext(); )
		{
			HistoryProcessor processor = (HistoryProcessor)it.next();
			ResultSource attribute = processor.createSource(info, getParentCount());
			if(attribute != null)
				attributes.add(attribute);
		}

	}

	private NodeInfo buildInfo()
	{
		// getRawBuffer is null when the body was not kept, and author, message and time would then
		// be unavailable.
		Check.requireNonNullMsg(getRawBuffer(), (new StringBuilder()).append("Failed to fetch message, author and date for commit ").append(getCommitId()).toString());
		PersonIdent author = getAuthorIdent();
		PersonIdent committer = getCommitterIdent();
		String message = getFullMessage();
		int commitTime = getCommitTime();
		ObjectRef tree = ObjectRef.fromNonZero(getTree().getId());
		NodeInfo info = new NodeInfo(author, committer, message, commitTime, tree);
		return info;
	}

	public void setPushedRef(PushedRef address) {
		node.setPushedRef(address);
	}

	Set getChildNodes() {
		if(childNodes == null)
			childNodes = new HashSet();
		return childNodes;
	}

	private Set getPathSet() {
		return node.getMutablePaths();
	}

	private List getPathList() {
		return node.getPathList();
	}


	/**
	 * Order matters: needsFullWalk reads the child set, which the children's linkParents filled,
	 * and freeze must follow buildPaths. The attributes are dropped once used.
	 */
	public CommitGraphNode build(RefSnapshot index, List processors) {
		linkParents();
		buildPaths(index, processors);
		node.freeze();
		attributes = Collections.emptyList();
		return node;
	}

	private void linkParents() {
		for(int i = 0; i < getParentCount(); i++)
			((CommitNodeBuilder)getParent(i)).addChild(this);

	}

	private void addChild(CommitNodeBuilder child) {
		getChildNodes().add(child);
	}

	private void buildPaths(RefSnapshot index, List processors)
	{
		if(needsFullWalk(index))
		{
			computeTransitions(processors, index);
			linkParentPaths(index, processors);
		} else
		{
			buildSinglePath(processors);
		}
	}

	// A plain commit (one parent, one child, not pushed, only tag entries) just continues its path.
	private boolean needsFullWalk(RefSnapshot index)
	{
		if(getParentCount() != 1)
			return true;
		if(getChildNodes().size() != 1)
			return true;
		if(isPushed())
			return true;
		// Any non-tag entry on this commit forces the full walk, even when the commit has one
		// parent and one child.
		for(Iterator it = index.getEntries(getCommitId()).iterator(); it.hasNext(); )
		{
			RefEntry entry = (RefEntry)it.next();
			if(!entry.isTag())
				return true;
		}

		return false;
	}

	private void computeTransitions(List list, RefSnapshot index)
	{
		// A commit that no built child reached, such as a tip, has no paths to end.
		if(getPathSet().isEmpty())
			return;
		for(Iterator it = getPathSet().iterator(); it.hasNext(); )
		{
			CommitGraphPath path = (CommitGraphPath)it.next();
			path.extendFork(node, attributes, getParentCount(), list);
			path.computeFromList(list);
		}

		// The ranker sees all paths arriving here together; its results replace each path's own
		// level and candidates, and each result's source must be one of those paths.
		List ranked = new HintRanker(index).rank(node.getRelated());
		for(Iterator it = ranked.iterator(); it.hasNext(); )
		{
			RankedResult result = (RankedResult)it.next();
			((CommitGraphPath)result.getSource()).copyFrom(result);
		}

		// Freezing comes last so copyFrom can still set the candidates.
		for(Iterator it = getPathSet().iterator(); it.hasNext(); ((CommitGraphPath)it.next()).freeze());
	}

	private void linkParentPaths(RefSnapshot index, List provider)
	{
		// Pushed commits and roots start no new paths; the paths ending here were already closed
		// above.
		if(isPushed())
			return;
		if(getParentCount() == 0)
			return;
		for(int i = 0; i < getParentCount(); i++)
		{
			CommitNodeBuilder parent = (CommitNodeBuilder)getParent(i);
			Set entries = index.getEntries(getCommitId());
			// The path index is the parent position, e.g. 1 for a merge's second parent.
			CommitGraphPath path = new CommitGraphPath(i);
			path.extendShelf(node, attributes, provider, entries, getParentCount());
			getPathList().add(path);
			parent.addPath(path);
		}

	}

	private void addPath(CommitGraphPath path) {
		getPathSet().add(path);
	}

	private void buildSinglePath(List processors) {
		// Reads the path handed over by the single child, which must have been built already, or
		// next() throws NoSuchElementException.
		CommitGraphPath path = (CommitGraphPath)getPathSet().iterator().next();
		CommitNodeBuilder parent = (CommitNodeBuilder)getParent(0);
		path.extendJoin(node, attributes, processors);
		getPathList().add(path);
		parent.addPath(path);
	}

	/**
	 * Looks only at direct parents: a pushed commit gives false, an unpushed root true, and a
	 * merge whose second parent is pushed true.
	 */
	boolean hasPushedAncestor() {
		if(isPushed())
			return false;
		if(getParentCount() == 0)
			return true;
		for(int i = 0; i < getParentCount(); i++)
		{
			CommitNodeBuilder parent = (CommitNodeBuilder)getParent(i);
			if(parent.isPushed())
				return true;
		}

		return false;
	}

	public ObjectRef getCommitId() {
		return node.getRefName();
	}

	public boolean isPushed() {
		return node.isDeleted();
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("GsCommitGraphNodeBuilder");
		sb.append("{childNodes={");
		if(childNodes == null)
		{
			sb.append("null");
		} else
		{
			for(Iterator it = childNodes.iterator(); it.hasNext(); sb.append(", "))
			{
				CommitNodeBuilder gsCommitGraphNode = (CommitNodeBuilder)it.next();
				sb.append(gsCommitGraphNode.getCommitId());
			}

		}
		sb.append("}, attributes=").append(attributes);
		sb.append(", node=").append(node);
		sb.append('}');
		return sb.toString();
	}

	private final CommitGraphNode node;
	/**
	 * Per-processor attributes from attachAttributes, replaced by an empty list after build.
	 */
	private List attributes;
	/**
	 * Builders of child commits, created lazily by getChildNodes.
	 */
	private Set childNodes;

}

/*
 * Turns pending git-side state into a stream of svn commit tasks, one per nextCommit call. Shelved
 * nodes take priority: they are resolved into tail nodes, one is chosen, and it yields a main
 * commit on its primary branch followed by reference tasks for its other branches. Only when
 * nothing is shelved are plain branch and tag entries turned into reference tasks. Tasks produced
 * together are buffered in a queue and handed out oldest first before the store is consulted
 * again.
 */
package org.tmatesoft.translator.change;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.jgit.lib.PersonIdent;
import app.errors.RepoException;
import app.soldevel.Check;
import app.soldevel.MergeInfo;
import app.repo.ops.Branch;
import app.repo.ops.ObjectRef;
import org.tmatesoft.translator.b.selection.CandidateSelector;
import org.tmatesoft.translator.b.selection.MutableTailNode;
import org.tmatesoft.translator.b.selection.TailNode;
import org.tmatesoft.translator.command2.CommitTask;
import org.tmatesoft.translator.command2.CreationState;
import org.tmatesoft.translator.command2.ReferenceCommand;
import org.tmatesoft.translator.command2.ReferenceModification;
import org.tmatesoft.translator.command2.TreeModification;
import org.tmatesoft.translator.commitgraph.DiffNode;
import org.tmatesoft.translator.commitgraph.GraphQuery;
import org.tmatesoft.translator.commitgraph.NodeInfo;
import org.tmatesoft.translator.commitgraph.PushedRef;
import org.tmatesoft.translator.commitgraph.RefChange;
import org.tmatesoft.translator.commitgraph.RefEntry;
import org.tmatesoft.translator.commitgraph.RefSnapshot;
import org.tmatesoft.translator.model.CommitMetadata;
import org.tmatesoft.translator.sync.RepositoryContext;

public class SvnCommitBuilder {

    private final TranslationContext svnContext;

    private final ChangeQueue queue;

    SvnCommitBuilder(TranslationContext context) {
        svnContext = context;
        queue = new ChangeQueue();
    }


    /**
     * Checks the same three sources as nextCommit: the queue, then shelved nodes, then reference
     * entries.
     */
    public boolean hasPendingCommits(GraphQuery gitStore) {
        if (!queue.isEmpty()) {
            return true;
        }
        return gitStore.hasShelf() || gitStore.hasEntries();
    }

    /**
     * The queue is drained before the store is read again, so a batch from one selection is fully
     * emitted before the next selection starts. An empty batch from a non-empty source is a
     * failure rather than a null result; null is returned only when all three sources are empty.
     */
    public CommitTask nextCommit(GraphQuery gitStore) throws RepoException {
        if (!queue.isEmpty()) {
            return queue.dequeue();
        }
        if (gitStore.hasShelf()) {
            List commits = findNextGitCommit(gitStore);
            Check.checkWithMessage(!commits.isEmpty(), "Failed to find next git commit to send to svn");

            queue.enqueueAll(commits);
            return queue.dequeue();
        }
        if (gitStore.hasEntries()) {
            List changes = collectBranchChanges(gitStore);
            Check.checkWithMessage(!changes.isEmpty(), "Failed to find git branch or tag modification to send to svn");

            queue.enqueueAll(changes);
            return queue.dequeue();
        }
        return null;
    }

    /**
     * Resolves every shelved node, lets CandidateSelector narrow the set and CommitSelector pick
     * one, and requires the pick to have a primary branch before building its tasks.
     */
    private List findNextGitCommit(GraphQuery gitStore) throws RepoException {
        Set resolved = resolveNodes(gitStore);
        CommitChooser treeResolver = new CommitSelector(resolved);
        TailNode result = treeResolver.choose(new CandidateSelector(resolved, gitStore, svnContext, treeResolver, repositoryContext()).select());
        Check.check(result.getPrimaryBranch() != null);
        return buildCommitChanges(gitStore, result);
    }

    private RepositoryContext repositoryContext() {
        return svnContext.getRevisionSource();
    }

    /**
     * The main commit comes first, so it is dequeued before the reference tasks for the same
     * node's other branches.
     */
    private List buildCommitChanges(GraphQuery gitStore, TailNode result) throws RepoException {
        List changes = new ArrayList();
        changes.add(buildCommitSet(gitStore, result));
        changes.addAll(buildPathChanges(gitStore, result));
        return changes;
    }

    /**
     * Each shelved node is paired with its commit info and with the paths the backward index maps
     * its ref to; the context is populated with the whole set before the set is frozen as
     * unmodifiable.
     */
    private Set resolveNodes(GraphQuery gitStore) throws RepoException {
        Set resolved = new HashSet(gitStore.getShelfNodes().size());
        for (DiffNode changedRef : (Set<DiffNode>) gitStore.getShelfNodes()) {
            NodeInfo nodeInfo = svnContext.getCommitInfo(changedRef);
            Set paths = gitStore.getBackwardIndex().getEntries(changedRef.getRefName());
            resolved.add(new MutableTailNode(changedRef, nodeInfo, paths));
        }
        svnContext.populate(resolved);
        return Collections.unmodifiableSet(resolved);
    }

    /**
     * Message and date come from the chosen node's commit info; the git author is mapped to an svn
     * name by the context, and a missing author stays null.
     */
    private CommitTask buildCommitSet(GraphQuery gitStore, TailNode result) throws RepoException {
        NodeInfo headInfo = result.getStatistics();
        String message = headInfo.getMessage();
        Date date = headInfo.getCommitDate();
        PersonIdent gitAuthor = headInfo.getAuthor();
        String author = gitAuthor == null ? null : svnContext.getName(gitAuthor);
        List commitEntries = buildCommitEntries(gitStore, result);
        return new CommitTask(new CommitMetadata(message, author, date), commitEntries);
    }

    /**
     * Each other branch of the node gets a task from ReferenceChangeBuilder; null results,
     * returned when the path's entry is missing or does not move to this node, are dropped. The
     * context serves as both loader and info provider.
     */
    private List buildPathChanges(GraphQuery gitStore, TailNode result) throws RepoException {
        Set svnPaths = result.getOtherBranches();
        if (svnPaths.isEmpty()) {
            return Collections.emptyList();
        }
        List svnCommitSets = new ArrayList(svnPaths.size());
        ReferenceChangeBuilder builder = new ReferenceChangeBuilder(gitStore, svnContext, svnContext);
        for (RefEntry path : (Set<RefEntry>) svnPaths) {
            CommitTask commitSet = builder.buildChanges(path, result);
            if (commitSet != null) {
                svnCommitSets.add(commitSet);
            }
        }
        return svnCommitSets;
    }

    /**
     * The head command is built first because the ref changes for other ancestors check whether it
     * replaces a path.
     */
    private List buildCommitEntries(GraphQuery gitStore, TailNode result) throws RepoException {
        ReferenceCommand headChange = buildHeadEntry(gitStore, result);
        List refChangeList = buildRefChanges(gitStore, result, headChange);
        List changeEntries = new ArrayList(refChangeList.size() + 1);
        changeEntries.add(headChange);
        changeEntries.addAll(refChangeList);
        return changeEntries;
    }

    /**
     * Three cases. With a natural ancestor whose ref already targets the primary branch, the
     * branch is updated in place as a range from that ref to the head. With an ancestor elsewhere,
     * the branch is copied from the ancestor's location at its offset and then changed to the
     * head. With no ancestor, the branch is created from the head alone. The latter two are merged
     * with any existing source change on the branch.
     */
    private ReferenceCommand buildHeadEntry(GraphQuery gitChangeSet, TailNode result) throws RepoException {
        ObjectRef head = result.getNodeName();
        RefEntry path = result.getPrimaryBranch();
        DiffNode changedRef = result.getNaturalAncestor();
        RefSnapshot targetIndex = gitChangeSet.getForwardIndex();
        ReferenceCommand change;
        if (changedRef != null) {
            ObjectRef refHead = changedRef.getRefName();
            PushedRef location = Check.requireNonNull(changedRef.getCommitInfo());
            Branch copyFrom = location.getTree();
            if (targetIndex.getEntries(refHead).contains(path)) {
                change = branchEntry(path, head, refHead, dirProperties(result));
            } else {
                ReferenceCommand changedEntry = changedEntry(path, head, changedRef, refHead, copyFrom, dirProperties(result));
                change = mergeWithBranch(gitChangeSet, path, changedEntry);
            }
        } else {
            ReferenceCommand replaceEntry = replaceEntry(path, head, dirProperties(result));
            change = mergeWithBranch(gitChangeSet, path, replaceEntry);
        }
        return change;
    }

    /**
     * When no ref currently targets the path, the change stands alone; otherwise the source change
     * for that ref is merged in front of it, and the merge must yield a command.
     */
    private ReferenceCommand mergeWithBranch(GraphQuery gitChangeSet, RefEntry path, ReferenceCommand change) {
        ReferenceCommand branchEntry = findBranchEntry(gitChangeSet, path);
        if (branchEntry == null) {
            return change;
        }
        return Check.requireNonNull(branchEntry.merge(change));
    }

    /**
     * Returns a source change for the first ref, in the forward index's iteration order, whose
     * targets include the path, or null if none does.
     */
    private ReferenceCommand findBranchEntry(GraphQuery gitChangeSet, RefEntry path) {
        RefSnapshot targetIndex = gitChangeSet.getForwardIndex();
        for (ObjectRef id : (Set<ObjectRef>) targetIndex.getRefNames()) {
            if (targetIndex.getEntries(id).contains(path)) {
                return refChange(path, id, gitChangeSet);
            }
        }
        return null;
    }

    /**
     * Used when the branch already points at the ancestor, so only the tree change from refHead to
     * head is recorded, with no copy.
     */
    private ReferenceCommand branchEntry(RefEntry path, ObjectRef head, ObjectRef refHead, MergeInfo props) {
        ReferenceModification branchKind = ReferenceModification.ofRange(refHead, head);
        return ReferenceCommand.ofTreeChange(branchKind, path, new TreeModification(refHead, head), props);
    }

    /**
     * The copy revision is the ancestor's pushed offset; the tree change then runs from the
     * ancestor's ref to head on top of that copy.
     */
    private ReferenceCommand changedEntry(RefEntry path, ObjectRef head, DiffNode changedRef, ObjectRef refHead, Branch copyFrom, MergeInfo props) {
        ReferenceModification changeKind = ReferenceModification.ofTarget(head);
        ReferenceCommand changeEntry = ReferenceCommand.ofCommit(changeKind, path, copyFrom, changedRef.getCommitInfo().getOffset());
        ReferenceModification branchKind = ReferenceModification.ofRange(head, head);
        ReferenceCommand branchEntry = ReferenceCommand.ofTreeChange(branchKind, path, new TreeModification(refHead, head), props);
        return changeEntry.merge(branchEntry);
    }

    /**
     * No copy source and revision -1 mark a fresh path; TreeModification.of(head) carries only the
     * head.
     */
    private ReferenceCommand replaceEntry(RefEntry path, ObjectRef head, MergeInfo props) {
        ReferenceCommand changeEntry = ReferenceCommand.ofCommit(ReferenceModification.ofTarget(head), path, null, -1L);
        ReferenceCommand branchEntry = ReferenceCommand.ofTreeChange(ReferenceModification.ofRange(head, head), path, TreeModification.of(head), props);
        return changeEntry.merge(branchEntry);
    }

    private ReferenceCommand nodeChange(RefEntry path, DiffNode childRef, GraphQuery gitStore) {
        CreationState status = createStatusFor(childRef, gitStore);
        return ReferenceCommand.ofBranch(ReferenceModification.ofSource(childRef.getRefName(), status), path);
    }

    private ReferenceCommand refChange(RefEntry path, ObjectRef ref, GraphQuery gitStore) {
        CreationState status = createStatusFor(ref, gitStore);
        return ReferenceCommand.ofBranch(ReferenceModification.ofSource(ref, status), path);
    }

    /**
     * A node with depth above zero is always NOT_CREATE; at depth zero the decision falls to the
     * ref's backward-index paths.
     */
    private CreationState createStatusFor(DiffNode refNode, GraphQuery gitStore) {
        if (refNode.getDepth() > 0) {
            return CreationState.NOT_CREATE;
        }
        return createStatusFor(refNode.getRefName(), gitStore);
    }

    /**
     * Gives CREATE only when the backward index maps the ref to no path; one or more paths give
     * NOT_CREATE.
     */
    private CreationState createStatusFor(ObjectRef ref, GraphQuery gitStore) {
        Set<RefEntry> pathSet = gitStore.getBackwardIndex().getEntries(ref);
        if (pathSet.size() > 0) {
            return CreationState.NOT_CREATE;
        }
        return CreationState.CREATE;
    }

    /**
     * Merge info for the directory properties is loaded from the context cache for the chosen
     * node.
     */
    private MergeInfo dirProperties(TailNode result) throws RepoException {
        return svnContext.getCache().loadMergeInfo(result);
    }

    /**
     * Each other ancestor adds its changes to the same list, in the ancestors' list order.
     */
    private List buildRefChanges(GraphQuery gitChangeSet, TailNode result, ReferenceCommand headChange) {
        List children = result.getOtherAncestors();
        List refChanges = new ArrayList();
        for (DiffNode child : (List<DiffNode>) children) {
            refChanges = appendRefChanges(refChanges, gitChangeSet, child, headChange);
        }
        return refChanges;
    }

    /**
     * Adds a source change for each path the child's ref targets, unless the child's ref already
     * maps to it in the backward index, the head command replaces it, or any ref in the backward
     * index maps to it.
     */
    private List appendRefChanges(List refChanges, GraphQuery gitChangeSet, DiffNode childRef, ReferenceCommand headChange) {
        RefSnapshot targetIndex = gitChangeSet.getForwardIndex();
        RefSnapshot sourceIndex = gitChangeSet.getBackwardIndex();
        Set childTargets = targetIndex.getEntries(childRef.getRefName());
        Set childSources = sourceIndex.getEntries(childRef.getRefName());
        for (RefEntry path : (Set<RefEntry>) childTargets) {
            if (childSources.contains(path)) {
                continue;
            }
            // the path is already handled by the head change when that change replaces it
            if (headChange.getBranchModification().getKind() == ChangeKind.REPLACEMENT && headChange.getBranch().equals(path)) {
                continue;
            }
            if (!isUnreferenced(gitChangeSet, path)) {
                continue;
            }
            ReferenceCommand changeEntry = nodeChange(path, childRef, gitChangeSet);
            refChanges.add(changeEntry);
        }
        return refChanges;
    }

    // true when no reference of the source index maps to the given path
    private boolean isUnreferenced(GraphQuery gitChangeSet, RefEntry path) {
        RefSnapshot sourceIndex = gitChangeSet.getBackwardIndex();
        // Scans every ref's path set, so the cost grows with all backward-index entries.
        for (Iterator iterator = sourceIndex.getRefNames().iterator(); iterator.hasNext();) {
            ObjectRef id = (ObjectRef) iterator.next();
            Set pathSet = sourceIndex.getEntries(id);
            for (Iterator pathIterator = pathSet.iterator(); pathIterator.hasNext();) {
                RefEntry target = (RefEntry) pathIterator.next();
                if (target.equals(path)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Produces one task per map entry, in the map's iteration order; an entry with both refs null
     * makes buildChangesForPair throw InternalError.
     */
    private List collectBranchChanges(GraphQuery gitStore) throws RepoException {
        List changes = new ArrayList(gitStore.getMap().size());
        ReferenceChangeBuilder builder = new ReferenceChangeBuilder(gitStore, svnContext, svnContext);
        for (Iterator iterator = gitStore.getMap().entrySet().iterator(); iterator.hasNext();) {
            java.util.Map.Entry entry = (java.util.Map.Entry) iterator.next();
            RefEntry path = (RefEntry) entry.getKey();
            RefChange refEntry = (RefChange) entry.getValue();
            CommitTask changeSet = builder.buildChangesForPair(path, refEntry.getOldRef(), refEntry.getNewRef());
            changes.add(changeSet);
        }
        return changes;
    }

}

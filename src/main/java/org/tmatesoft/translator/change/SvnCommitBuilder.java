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
import app.shared.vcs.core.util.DirProperties;
import app.repo.ops.Branch;
import app.repo.ops.ObjectRef;
import org.tmatesoft.translator.model.BranchLocation;
import org.tmatesoft.translator.model.ChangedRef;
import org.tmatesoft.translator.model.CommitMetadata;
import org.tmatesoft.translator.model.GitChangeSet;
import org.tmatesoft.translator.model.NodeInfo;
import org.tmatesoft.translator.model.PathIndex;
import org.tmatesoft.translator.model.RefEntry;
import org.tmatesoft.translator.model.SvnPath;
import org.tmatesoft.translator.model.commit.BranchRef;
import org.tmatesoft.translator.model.commit.ChangeEntry;
import org.tmatesoft.translator.model.commit.ChangeKind;
import org.tmatesoft.translator.model.commit.ChangeSet;
import org.tmatesoft.translator.model.commit.CreateStatus;
import org.tmatesoft.translator.model.resolve.ResolveRequest;
import org.tmatesoft.translator.model.resolve.ResolveResult;
import org.tmatesoft.translator.model.resolve.ResolvedNode;
import org.tmatesoft.translator.sync.RepositoryContext;

/**
 * Produces the next change set to send to Subversion: queued sets first, then git commits, then
 * branch or tag changes.
 */
public class SvnCommitBuilder {

    private final SyncContext svnContext;

    private final ChangeQueue queue;

    SvnCommitBuilder(SyncContext context) {
        svnContext = context;
        queue = new ChangeQueue();
    }


    public boolean hasPendingCommits(GitChangeSet gitStore) {
        if (!queue.isEmpty()) {
            return true;
        }
        return gitStore.hasNextCommit() || gitStore.hasBranchChange();
    }

    /**
     * Queued change sets are always drained before new git data is read, which keeps commit order.
     */
    public ChangeSet nextCommit(GitChangeSet gitStore) throws RepoException {
        if (!queue.isEmpty()) {
            return queue.dequeue();
        }
        if (gitStore.hasNextCommit()) {
            List commits = findNextGitCommit(gitStore);
            // Reaching here means a commit was reported as pending, so an empty result is an
            // error.
            Check.checkWithMessage(!commits.isEmpty(), "Failed to find next git commit to send to svn");

            queue.enqueueAll(commits);
            return queue.dequeue();
        }
        if (gitStore.hasBranchChange()) {
            List changes = collectBranchChanges(gitStore);
            Check.checkWithMessage(!changes.isEmpty(), "Failed to find git branch or tag modification to send to svn");

            queue.enqueueAll(changes);
            return queue.dequeue();
        }
        return null;
    }

    private List findNextGitCommit(GitChangeSet gitStore) throws RepoException {
        // Resolving nodes registers them in the context cache before the tree resolver uses them.
        Set resolved = resolveNodes(gitStore);
        TreeResolver treeResolver = new TreeResolverImpl(resolved);
        ResolveResult result = treeResolver.resolve(new ResolveRequest(resolved, gitStore, svnContext, treeResolver, repositoryContext()).build());
        Check.check(result.isValid());
        return buildCommitChanges(gitStore, result);
    }

    private RepositoryContext repositoryContext() {
        return svnContext.getRepositoryContext();
    }

    private List buildCommitChanges(GitChangeSet gitStore, ResolveResult result) throws RepoException {
        List changes = new ArrayList();
        // The commit set goes first, followed by the per-path reference changes it produced.
        changes.add(buildCommitSet(gitStore, result));
        changes.addAll(buildPathChanges(gitStore, result));
        return changes;
    }

    private Set resolveNodes(GitChangeSet gitStore) throws RepoException {
        // Sized from the changed refs since each one adds one resolved node.
        Set resolved = new HashSet(gitStore.getChangedRefs().size());
        for (ChangedRef changedRef : (Set<ChangedRef>) gitStore.getChangedRefs()) {
            NodeInfo nodeInfo = svnContext.findNode(changedRef);
            Set paths = gitStore.getSourceIndex().pathsFor(changedRef.getRef());
            resolved.add(new ResolvedNode(changedRef, nodeInfo, paths));
        }
        svnContext.registerAll(resolved);
        // Read-only because the same set is shared with the resolver and its request.
        return Collections.unmodifiableSet(resolved);
    }

    private ChangeSet buildCommitSet(GitChangeSet gitStore, ResolveResult result) throws RepoException {
        NodeInfo headInfo = result.getHeadInfo();
        String message = headInfo.getName();
        Date date = headInfo.getDate();
        PersonIdent gitAuthor = headInfo.getAuthor();
        // Commits without a git author get a null Subversion author.
        String author = gitAuthor == null ? null : svnContext.toSvnAuthor(gitAuthor);
        List commitEntries = buildCommitEntries(gitStore, result);
        return new ChangeSet(new CommitMetadata(message, author, date), commitEntries);
    }

    private List buildPathChanges(GitChangeSet gitStore, ResolveResult result) throws RepoException {
        Set svnPaths = result.getSvnPaths();
        // With no affected paths only the main commit set is produced.
        if (svnPaths.isEmpty()) {
            return Collections.emptyList();
        }
        List svnCommitSets = new ArrayList(svnPaths.size());
        ReferenceChangeBuilder builder = new ReferenceChangeBuilder(gitStore, svnContext, svnContext);
        for (SvnPath path : (Set<SvnPath>) svnPaths) {
            ChangeSet commitSet = builder.buildChanges(path, result);
            // Paths whose reference change does not match the resolved ref give null and are
            // skipped.
            if (commitSet != null) {
                svnCommitSets.add(commitSet);
            }
        }
        return svnCommitSets;
    }

    private List buildCommitEntries(GitChangeSet gitStore, ResolveResult result) throws RepoException {
        ChangeEntry headChange = buildHeadEntry(gitStore, result);
        List refChangeList = buildRefChanges(gitStore, result, headChange);
        // One extra slot for the head entry, which always comes first.
        List changeEntries = new ArrayList(refChangeList.size() + 1);
        changeEntries.add(headChange);
        changeEntries.addAll(refChangeList);
        return changeEntries;
    }

    private ChangeEntry buildHeadEntry(GitChangeSet gitChangeSet, ResolveResult result) throws RepoException {
        ObjectRef head = result.getRef();
        SvnPath path = result.getPath();
        ChangedRef changedRef = result.getChangedRef();
        PathIndex targetIndex = gitChangeSet.getTargetIndex();
        ChangeEntry change;
        if (changedRef != null) {
            ObjectRef refHead = changedRef.getRef();
            BranchLocation location = Check.requireNonNull(changedRef.getLocation());
            Branch copyFrom = location.getBranch();
            // The head path is already a target of this ref, so it is updated as a branch;
            // otherwise it is copied and merged with any branch entry for the path.
            if (targetIndex.pathsFor(refHead).contains(path)) {
                change = branchEntry(path, head, refHead, dirProperties(result));
            } else {
                ChangeEntry changedEntry = changedEntry(path, head, changedRef, refHead, copyFrom, dirProperties(result));
                change = mergeWithBranch(gitChangeSet, path, changedEntry);
            }
        } else {
            // Without a changed ref the head path is replaced from scratch, with no copy source
            // and revision -1.
            ChangeEntry replaceEntry = replaceEntry(path, head, dirProperties(result));
            change = mergeWithBranch(gitChangeSet, path, replaceEntry);
        }
        return change;
    }

    private ChangeEntry mergeWithBranch(GitChangeSet gitChangeSet, SvnPath path, ChangeEntry change) {
        ChangeEntry branchEntry = findBranchEntry(gitChangeSet, path);
        if (branchEntry == null) {
            return change;
        }
        return Check.requireNonNull(branchEntry.combine(change));
    }

    private ChangeEntry findBranchEntry(GitChangeSet gitChangeSet, SvnPath path) {
        PathIndex targetIndex = gitChangeSet.getTargetIndex();
        // The first ref in the target index that maps to the path decides the branch entry;
        // iteration order decides if there are several.
        for (ObjectRef id : (Set<ObjectRef>) targetIndex.refs()) {
            if (targetIndex.pathsFor(id).contains(path)) {
                return refChange(path, id, gitChangeSet);
            }
        }
        return null;
    }

    private ChangeEntry branchEntry(SvnPath path, ObjectRef head, ObjectRef refHead, DirProperties props) {
        ChangeKind branchKind = ChangeKind.of(refHead, head);
        return ChangeEntry.of(branchKind, path, new BranchRef(refHead, head), props);
    }

    private ChangeEntry changedEntry(SvnPath path, ObjectRef head, ChangedRef changedRef, ObjectRef refHead, Branch copyFrom, DirProperties props) {
        ChangeKind changeKind = ChangeKind.of(head);
        ChangeEntry changeEntry = ChangeEntry.of(changeKind, path, copyFrom, changedRef.getLocation().getRevision());
        ChangeKind branchKind = ChangeKind.of(head, head);
        ChangeEntry branchEntry = ChangeEntry.of(branchKind, path, new BranchRef(refHead, head), props);
        return changeEntry.combine(branchEntry);
    }

    private ChangeEntry replaceEntry(SvnPath path, ObjectRef head, DirProperties props) {
        ChangeEntry changeEntry = ChangeEntry.of(ChangeKind.of(head), path, null, -1L);
        ChangeEntry branchEntry = ChangeEntry.of(ChangeKind.of(head, head), path, BranchRef.of(head), props);
        return changeEntry.combine(branchEntry);
    }

    private ChangeEntry nodeChange(SvnPath path, ChangedRef childRef, GitChangeSet gitStore) {
        CreateStatus status = createStatusFor(childRef, gitStore);
        return ChangeEntry.of(ChangeKind.of(childRef.getRef(), status), path);
    }

    private ChangeEntry refChange(SvnPath path, ObjectRef ref, GitChangeSet gitStore) {
        CreateStatus status = createStatusFor(ref, gitStore);
        return ChangeEntry.of(ChangeKind.of(ref, status), path);
    }

    private CreateStatus createStatusFor(ChangedRef refNode, GitChangeSet gitStore) {
        // A ref that still has heads is never created again.
        if (refNode.getHeadCount() > 0) {
            return CreateStatus.NOT_CREATE;
        }
        return createStatusFor(refNode.getRef(), gitStore);
    }

    private CreateStatus createStatusFor(ObjectRef ref, GitChangeSet gitStore) {
        Set<SvnPath> pathSet = gitStore.getSourceIndex().pathsFor(ref);
        // A ref still mapped to a path in the source index already exists and is not created.
        if (pathSet.size() > 0) {
            return CreateStatus.NOT_CREATE;
        }
        return CreateStatus.CREATE;
    }

    private DirProperties dirProperties(ResolveResult result) throws RepoException {
        return svnContext.getSoldeVel().load(result);
    }

    private List buildRefChanges(GitChangeSet gitChangeSet, ResolveResult result, ChangeEntry headChange) {
        List children = result.getChangedRefs();
        List refChanges = new ArrayList();
        for (ChangedRef child : (List<ChangedRef>) children) {
            refChanges = appendRefChanges(refChanges, gitChangeSet, child, headChange);
        }
        return refChanges;
    }

    private List appendRefChanges(List refChanges, GitChangeSet gitChangeSet, ChangedRef childRef, ChangeEntry headChange) {
        PathIndex targetIndex = gitChangeSet.getTargetIndex();
        PathIndex sourceIndex = gitChangeSet.getSourceIndex();
        Set childTargets = targetIndex.pathsFor(childRef.getRef());
        Set childSources = sourceIndex.pathsFor(childRef.getRef());
        for (SvnPath path : (Set<SvnPath>) childTargets) {
            // Paths the ref already had in the source index need no new entry.
            if (childSources.contains(path)) {
                continue;
            }
            // the path is already handled by the head change when that change replaces it
            if (headChange.getKind().getType() == ChangeAction.REPLACEMENT && headChange.getPath().equals(path)) {
                continue;
            }
            // Skips paths still held by some source reference so they are not overwritten.
            if (!isUnreferenced(gitChangeSet, path)) {
                continue;
            }
            ChangeEntry changeEntry = nodeChange(path, childRef, gitChangeSet);
            refChanges.add(changeEntry);
        }
        return refChanges;
    }

    // true when no reference of the source index maps to the given path
    private boolean isUnreferenced(GitChangeSet gitChangeSet, SvnPath path) {
        PathIndex sourceIndex = gitChangeSet.getSourceIndex();
        for (Iterator iterator = sourceIndex.refs().iterator(); iterator.hasNext();) {
            ObjectRef id = (ObjectRef) iterator.next();
            Set pathSet = sourceIndex.pathsFor(id);
            for (Iterator pathIterator = pathSet.iterator(); pathIterator.hasNext();) {
                SvnPath target = (SvnPath) pathIterator.next();
                if (target.equals(path)) {
                    return false;
                }
            }
        }
        return true;
    }

    private List collectBranchChanges(GitChangeSet gitStore) throws RepoException {
        List changes = new ArrayList(gitStore.getChanges().size());
        ReferenceChangeBuilder builder = new ReferenceChangeBuilder(gitStore, svnContext, svnContext);
        for (Iterator iterator = gitStore.getChanges().entrySet().iterator(); iterator.hasNext();) {
            java.util.Map.Entry entry = (java.util.Map.Entry) iterator.next();
            SvnPath path = (SvnPath) entry.getKey();
            RefEntry refEntry = (RefEntry) entry.getValue();
            // Either side of the pair may be null for creation or deletion, but not both.
            ChangeSet changeSet = builder.buildChangesForPair(path, refEntry.getSource(), refEntry.getTarget());
            changes.add(changeSet);
        }
        return changes;
    }

}

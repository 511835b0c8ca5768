/*
 * Builds one commit task for a single branch or tag change: a creation, a deletion, or an update
 * that deletes the old target and recreates the path from the new one. Each task carries exactly
 * one reference command and a ReferenceChangeCommitInfo whose author and date come from the
 * default selectors. Targets are wrapped in LazyRevision objects that receive this builder, and
 * copy sources come from the revision's pushed commit location. buildChanges starts from a
 * resolved tail node and the repository's entry for the path; buildChangesForPair starts from a
 * bare old/new pair.
 */
package org.tmatesoft.translator.change;

import java.util.Collections;
import java.util.Date;
import java.util.Set;

import org.eclipse.jgit.lib.PersonIdent;
import app.errors.RepoException;
import app.soldevel.Check;
import app.repo.ops.Branch;
import app.repo.ops.ObjectRef;
import org.tmatesoft.translator.b.selection.TailNode;
import org.tmatesoft.translator.command2.CommitTask;
import org.tmatesoft.translator.command2.CreationState;
import org.tmatesoft.translator.command2.DateSelector;
import org.tmatesoft.translator.command2.IdentSelector;
import org.tmatesoft.translator.command2.ReferenceCommand;
import org.tmatesoft.translator.command2.ReferenceModification;
import org.tmatesoft.translator.commitgraph.CommitInfoProvider;
import org.tmatesoft.translator.commitgraph.CommitLoader;
import org.tmatesoft.translator.commitgraph.GraphQuery;
import org.tmatesoft.translator.commitgraph.PushedRef;
import org.tmatesoft.translator.commitgraph.RefChange;
import org.tmatesoft.translator.commitgraph.RefEntry;

public class ReferenceChangeBuilder {

    private final GraphQuery gitRepository;

    final CommitLoader svnRepository;

    final CommitInfoProvider nodeResolver;

    public ReferenceChangeBuilder(GraphQuery gitRepository, CommitLoader svnRepository, CommitInfoProvider nodeResolver) {
        this.gitRepository = gitRepository;
        this.svnRepository = svnRepository;
        this.nodeResolver = nodeResolver;
    }

    /**
     * Returns null when the path has no entry or when the entry's new target is not the resolved
     * node, so only a path that actually moves to this node gets a task. An entry that is neither
     * a creation nor an update also yields null; deletions are not built here.
     */
    public CommitTask buildChanges(RefEntry path, TailNode resolved) throws RepoException {
        RefChange refEntry = gitRepository.getEntry(path);
        if (refEntry == null) {
            return null;
        }
        if (!resolved.getNodeName().equals(refEntry.getNewRef())) {
            return null;
        }
        if (refEntry.isCreation()) {
            return buildCreation(path, new LazyRevision(this, resolved.getNodeName(), resolved.getNodeDetails(), resolved.getStatistics(), resolved.getAncestors()));
        }
        if (refEntry.isUpdate()) {
            // An update must carry the old target; requireNonNull enforces that before the old
            // target is wrapped without details.
            ObjectRef oldRef = Check.requireNonNull(refEntry.getOldRef());
            return buildModification(path, new LazyRevision(this, oldRef, null, null, null), new LazyRevision(this, resolved.getNodeName(), resolved.getNodeDetails(), resolved.getStatistics(), resolved.getAncestors()));
        }
        return null;
    }

    /**
     * Classifies the pair by which side is null: null to X is a creation, X to null a deletion, X
     * to Y an update. Both null falls through to the InternalError.
     */
    public CommitTask buildChangesForPair(RefEntry path, ObjectRef oldReference, ObjectRef newReference) throws RepoException {
        if(isAddition(oldReference,newReference)) {
            return buildCreation(path,new LazyRevision(this, Check.requireNonNull(newReference),null,null,null));
        }
        if(isDeletion(oldReference,newReference)) {
            return buildDeletion(path,new LazyRevision(this, Check.requireNonNull(oldReference),null,null,null));
        }
        if (isModification(oldReference,newReference)) {
            return buildModification(
                    path,
                    new LazyRevision(this, Check.requireNonNull(oldReference), null, null, null),
                    new LazyRevision(this, Check.requireNonNull(newReference), null, null, null));
        }
        throw new InternalError("newReferenceNode and oldReferenceNode shouldn't be null simultaneously");
    }

    private boolean isAddition(ObjectRef oldReference, ObjectRef newReference) {
        return (oldReference == null && newReference != null);
    }

    private boolean isDeletion(ObjectRef oldReference, ObjectRef newReference) {
        return (oldReference != null && newReference == null);
    }

    private boolean isModification(ObjectRef oldReference, ObjectRef newReference) {
        return (oldReference != null && newReference != null);
    }

    /**
     * When the new revision has no pushed commit location, the task has no copy source and
     * revision -1, and its description gets no from suffix; otherwise a location whose tree has
     * path trunk and whose offset is 42 yields copy source trunk at revision 42.
     */
    private CommitTask buildCreation(RefEntry path, LazyRevision refNode) throws RepoException {
        PushedRef refLocation = refNode.getCommit();
        Branch copyFrom;
        long revision;
        if (refLocation == null) {
            copyFrom = null;
            revision = -1L;
        } else {
            copyFrom = refLocation.getTree();
            revision = refLocation.getOffset();
        }
        ReferenceCommand change = createEntry(path, refNode, copyFrom, revision);
        PersonIdent author = authorSource().selectAuthor(path, refNode.getValue());
        Date date = dateSource().selectDate(path, refNode.getValue());
        ReferenceChangeCommitInfo info = new ReferenceChangeCommitInfo(ChangeType.CREATION, path, author, date, copyFrom, revision);
        return new CommitTask(info, Collections.singletonList(change));
    }

    /**
     * A deleted reference has no copy source, so the revision is -1; author and date come from the
     * selectors' default variants, since there is no new target to take them from.
     */
    private CommitTask buildDeletion(RefEntry path, LazyRevision refNode) throws RepoException {
        ReferenceCommand change = deletionEntry(path, refNode);
        Date date = dateSource().selectDefaultDate(path, refNode.getValue());
        PersonIdent deletionAuthor = authorSource().selectDefaultAuthor(path, refNode.getValue());
        ReferenceChangeCommitInfo info = new ReferenceChangeCommitInfo(ChangeType.DELETION, path, deletionAuthor, date, null, -1L);
        return new CommitTask(info, Collections.singletonList(change));
    }

    private CommitTask buildModification(RefEntry path, LazyRevision oldRef, LazyRevision newRef) throws RepoException {
        PushedRef refLocation = newRef.getCommit();
        Branch copyFrom;
        long revision;
        if (refLocation == null) {
            copyFrom = null;
            revision = -1L;
        } else {
            copyFrom = refLocation.getTree();
            revision = refLocation.getOffset();
        }
        // The old target's removal is merged with the new target's creation into one command, so
        // the path is replaced in a single step; the copy source follows the new revision only.
        ReferenceCommand change = deletionEntry(path, oldRef);
        change = change.merge(createEntry(path, newRef, copyFrom, revision));
        PersonIdent modificationAuthor = authorSource().selectMergedAuthor(path, oldRef.getValue(),newRef.getValue());
        Date date = dateSource().selectMergedDate(path, oldRef.getValue(), newRef.getValue());
        ReferenceChangeCommitInfo info = new ReferenceChangeCommitInfo(ChangeType.UPDATE, path, modificationAuthor, date, copyFrom, revision);
        return new CommitTask(info, Collections.singletonList(change));
    }

    private ReferenceCommand deletionEntry(RefEntry path, LazyRevision refNode) {
        return ReferenceCommand.ofBranch(ReferenceModification.ofSource(refNode.getKey(), createStatus(refNode)), path);
    }

    static ReferenceCommand createEntry(RefEntry path, LazyRevision refNode, Branch copyFrom, long revision) {
        return ReferenceCommand.ofCommit(ReferenceModification.ofTarget(refNode.getKey()), path, copyFrom, revision);
    }

    /**
     * Gives NOT_CREATE when the backward index already maps this key to some path. Otherwise gives
     * CREATE, unless the revision carries the extra flag with a non-empty extra set, which also
     * gives NOT_CREATE.
     */
    private CreationState createStatus(LazyRevision refNode) {
        Set<RefEntry> paths = gitRepository.getBackwardIndex().getEntries(refNode.getKey());
        if (paths.size() > 0) {
            return CreationState.NOT_CREATE;
        }
        if (!refNode.hasExtraFlag()) {
            return CreationState.CREATE;
        }
        if (refNode.getExtra().size() == 0) {
            return CreationState.CREATE;
        }
        return CreationState.NOT_CREATE;
    }

    /**
     * Both selectors are the shared DEFAULT instances, so every task from this builder uses the
     * same author and date policy.
     */
    private IdentSelector authorSource() {
        return IdentSelector.DEFAULT;
    }

    private DateSelector dateSource() {
        return DateSelector.DEFAULT;
    }
}

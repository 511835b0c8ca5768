package org.tmatesoft.translator.change;

import java.util.Collections;
import java.util.Date;
import java.util.Set;

import org.eclipse.jgit.lib.PersonIdent;
import app.errors.RepoException;
import app.soldevel.Check;
import app.repo.ops.Branch;
import app.repo.ops.ObjectRef;
import org.tmatesoft.translator.model.BranchLocation;
import org.tmatesoft.translator.model.GitChangeSet;
import org.tmatesoft.translator.model.NodeResolver;
import org.tmatesoft.translator.model.RefEntry;
import org.tmatesoft.translator.model.SvnPath;
import org.tmatesoft.translator.model.SvnStore;
import org.tmatesoft.translator.model.commit.AuthorSource;
import org.tmatesoft.translator.model.commit.ChangeEntry;
import org.tmatesoft.translator.model.commit.ChangeKind;
import org.tmatesoft.translator.model.commit.ChangeSet;
import org.tmatesoft.translator.model.commit.CreateStatus;
import org.tmatesoft.translator.model.commit.DateSource;
import org.tmatesoft.translator.model.resolve.PathEntry;

/**
 * Turns a reference creation, deletion or move into a single-entry change set with its own author
 * and date.
 */
public class ReferenceChangeBuilder {

    private final GitChangeSet gitRepository;

    final SvnStore svnRepository;

    final NodeResolver nodeResolver;

    public ReferenceChangeBuilder(GitChangeSet gitRepository, SvnStore svnRepository, NodeResolver nodeResolver) {
        this.gitRepository = gitRepository;
        this.svnRepository = svnRepository;
        this.nodeResolver = nodeResolver;
    }

    public ChangeSet buildChanges(SvnPath path, PathEntry resolved) throws RepoException {
        RefEntry refEntry = gitRepository.getChange(path);
        // A path with no recorded reference change produces no change set.
        if (refEntry == null) {
            return null;
        }
        // Only the change whose target is the resolved ref applies; otherwise nothing is built for
        // this path.
        if (!resolved.getRef().equals(refEntry.getTarget())) {
            return null;
        }
        if (refEntry.isNew()) {
            return buildCreation(path, new RefNode(this, resolved.getRef(), resolved.getBranch(), resolved.getRevision(), resolved.getDetails()));
        }
        if (refEntry.isMoved()) {
            // A moved reference must carry its source ref; a missing one fails here.
            ObjectRef oldRef = Check.requireNonNull(refEntry.getSource());
            return buildModification(path, new RefNode(this, oldRef, null, null, null), new RefNode(this, resolved.getRef(), resolved.getBranch(), resolved.getRevision(), resolved.getDetails()));
        }
        // An entry that is neither new nor moved, such as a deletion, yields no change set here.
        return null;
    }

    public ChangeSet buildChangesForPair(SvnPath path, ObjectRef oldReference, ObjectRef newReference) throws RepoException {
        if(isAddition(oldReference,newReference)) {
            return buildCreation(path,new RefNode(this, Check.requireNonNull(newReference),null,null,null));
        }
        if(isDeletion(oldReference,newReference)) {
            return buildDeletion(path,new RefNode(this, Check.requireNonNull(oldReference),null,null,null));
        }
        if (isModification(oldReference,newReference)) {
            return buildModification(
                    path,
                    new RefNode(this, Check.requireNonNull(oldReference), null, null, null),
                    new RefNode(this, Check.requireNonNull(newReference), null, null, null));
        }
        // Both refs null is the only case left, and it cannot describe a change.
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

    private ChangeSet buildCreation(SvnPath path, RefNode refNode) throws RepoException {
        BranchLocation refLocation = refNode.getLocation();
        Branch copyFrom;
        long revision;
        // With no known location the creation has no copy source and uses revision -1.
        if (refLocation == null) {
            copyFrom = null;
            revision = -1L;
        } else {
            copyFrom = refLocation.getBranch();
            revision = refLocation.getRevision();
        }
        ChangeEntry change = createEntry(path, refNode, copyFrom, revision);
        PersonIdent author = authorSource().creationAuthor(path, refNode.getInfo());
        Date date = dateSource().creationDate(path, refNode.getInfo());
        ReferenceChangeCommitInfo info = new ReferenceChangeCommitInfo(ChangeType.CREATION, path, author, date, copyFrom, revision);
        return new ChangeSet(info, Collections.singletonList(change));
    }

    private ChangeSet buildDeletion(SvnPath path, RefNode refNode) throws RepoException {
        ChangeEntry change = deletionEntry(path, refNode);
        Date date = dateSource().deletionDate(path, refNode.getInfo());
        PersonIdent deletionAuthor = authorSource().deletionAuthor(path, refNode.getInfo());
        ReferenceChangeCommitInfo info = new ReferenceChangeCommitInfo(ChangeType.DELETION, path, deletionAuthor, date, null, -1L);
        return new ChangeSet(info, Collections.singletonList(change));
    }

    private ChangeSet buildModification(SvnPath path, RefNode oldRef, RefNode newRef) throws RepoException {
        BranchLocation refLocation = newRef.getLocation();
        Branch copyFrom;
        long revision;
        if (refLocation == null) {
            copyFrom = null;
            revision = -1L;
        } else {
            copyFrom = refLocation.getBranch();
            revision = refLocation.getRevision();
        }
        // A modification deletes the old node and creates the new one in one combined entry, so it
        // is recorded as a replacement.
        ChangeEntry change = deletionEntry(path, oldRef);
        change = change.combine(createEntry(path, newRef, copyFrom, revision));
        PersonIdent modificationAuthor = authorSource().modificationAuthor(path, oldRef.getInfo(),newRef.getInfo());
        Date date = dateSource().modificationDate(path, oldRef.getInfo(), newRef.getInfo());
        ReferenceChangeCommitInfo info = new ReferenceChangeCommitInfo(ChangeType.UPDATE, path, modificationAuthor, date, copyFrom, revision);
        return new ChangeSet(info, Collections.singletonList(change));
    }

    private ChangeEntry deletionEntry(SvnPath path, RefNode refNode) {
        return ChangeEntry.of(ChangeKind.of(refNode.getRef(), createStatus(refNode)), path);
    }

    static ChangeEntry createEntry(SvnPath path, RefNode refNode, Branch copyFrom, long revision) {
        return ChangeEntry.of(ChangeKind.of(refNode.getRef()), path, copyFrom, revision);
    }

    private CreateStatus createStatus(RefNode refNode) {
        Set<SvnPath> paths = gitRepository.getSourceIndex().pathsFor(refNode.getRef());
        // A ref still mapped to some path in the source index is not created again.
        if (paths.size() > 0) {
            return CreateStatus.NOT_CREATE;
        }
        if (!refNode.isCopy()) {
            return CreateStatus.CREATE;
        }
        // A copied node with no children is created; one with children is not.
        if (refNode.getChildren().size() == 0) {
            return CreateStatus.CREATE;
        }
        return CreateStatus.NOT_CREATE;
    }

    private AuthorSource authorSource() {
        return AuthorSource.INSTANCE;
    }

    private DateSource dateSource() {
        return DateSource.INSTANCE;
    }
}

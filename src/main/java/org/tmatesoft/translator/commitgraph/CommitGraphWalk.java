/*
 * Extends JGit's RevWalk to walk the commits that still need pushing, in two modes. In the
 * pushable mode it starts from refs of the target snapshot, stops at refs of the source snapshot,
 * skips commits already pushed and records each pushed parent of a returned commit as a boundary
 * commit. In the boundary mode it restarts from those recorded commits and removes each one from
 * the map as it is returned. Two flags survive the reset between modes, one for commits whose
 * attributes MarkFilter already attached and one for commits whose pushed info was already loaded,
 * so neither job is repeated.
 */
package org.tmatesoft.translator.commitgraph;

import app.soldevel.Check;
import app.soldevel.RepoContext;
import app.repo.ops.ObjectRef;
import app.errors.CheckFailedException;
import app.errors.RepoException;
import org.tmatesoft.translator.logging.ErrorLog;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.eclipse.jgit.lib.AnyObjectId;
import org.eclipse.jgit.revwalk.RevFlag;
import org.eclipse.jgit.revwalk.RevSort;
import org.eclipse.jgit.revwalk.RevWalk;

class CommitGraphWalk extends RevWalk {

    // Fields
    private WalkType walkType = WalkType.PUSHABLE_COMMITS_WALK;
    /**
     * Set by MarkFilter once a commit's filters are attached; kept across resets.
     */
    private final RevFlag attrsFlag;
    private final RevFlag pushInfoFlag;

    /**
     * Boundary commits keyed by commit id; filled by nextPushable, drained by nextBoundary and
     * read directly by CommitIterator for its error message.
     */
    Map boundaryCommits;
    final CommitIterator owner;

	// Constructors
    CommitGraphWalk(CommitIterator owner, RepoContext repo) {
        super(repo.getRepository());
        this.attrsFlag = newFlag("processed node attributes");
        this.pushInfoFlag = newFlag("processed pushed commit info");
        this.boundaryCommits = new HashMap();
        this.owner = owner;
    }

    /**
     * Resets and reconfigures this same walk object and returns it, so callers can swap modes
     * while keeping parsed commits and retained flags. An unknown type throws before walkType
     * changes.
     */
    CommitGraphWalk switchWalkType(WalkType walkType) throws IOException {
        if (walkType == WalkType.PUSHABLE_COMMITS_WALK) {
            configurePushableWalk();
        } else if (walkType == WalkType.BOUNDARY_COMMITS_WALK) {
            configureBoundaryWalk();
        } else {
            throw new CheckFailedException("Unknown walk type " + walkType);
        }
        this.walkType = walkType;
        return this;
    }

    // Private methods
    private void configurePushableWalk() throws IOException {
        // resetRetain clears the walk state but keeps the two flags, so attributes and pushed info
        // loaded in an earlier mode are not loaded again.
        resetRetain(attrsFlag, pushInfoFlag);
        setRevFilter(new MarkFilter(owner, attrsFlag));
        sort(RevSort.TOPO);
        setRetainBody(false);
        // Start and stop points are marked after the reset, since the reset clears earlier marks.
        markWalkBounds();
    }

    private void markWalkBounds() throws IOException {
        markStartCommits();
        markUninterestingCommits();
    }

    /**
     * A target ref becomes a start point unless every entry on it is a tag that the diff lists as
     * unmodified. A ref carrying only an unchanged tag is skipped, while one carrying that tag
     * plus any branch is marked, because branch and shelf entries always count as modified. A ref
     * with no entries is skipped too.
     */
    private void markStartCommits() throws IOException {
        for (ObjectRef ref : (Set<ObjectRef>) owner.targetSnapshot.getRefNames()) {
            Set entries = owner.targetSnapshot.getEntries(ref);

            boolean modified = false;
            for (RefEntry entry : (Set<RefEntry>) entries) {
                if (entry.isTag() && owner.diff.containsUnmodified(entry)) {
                    continue;
                }
                modified = true;
            }
            if (!modified) {
                continue;
            }

            CommitNodeBuilder startNode = lookupCommit(ref.getObjectId());
            if (startNode == null) {
                throw new IOException("Missing commit object " + ref.toString());
            }
            markStart(startNode);
        }
    }

    /**
     * Same rule as markStartCommits, applied to the source snapshot; these commits and their
     * ancestors are excluded from the walk.
     */
    private void markUninterestingCommits() throws IOException {
        for (ObjectRef ref : (Set<ObjectRef>) owner.sourceSnapshot.getRefNames()) {
            Set entries = owner.sourceSnapshot.getEntries(ref);

            boolean modified = false;
            for (RefEntry entry : (Set<RefEntry>) entries) {
                if (entry.isTag() && owner.diff.containsUnmodified(entry)) {
                    continue;
                }
                modified = true;
            }
            if (!modified) {
                continue;
            }

            CommitNodeBuilder uninteresting = lookupCommit(ref.getObjectId());
            if (uninteresting == null) {
                throw new IOException("Missing commit object " + ref.toString());
            }
            markUninteresting(uninteresting);
        }
    }

    private void configureBoundaryWalk() throws IOException {
        resetRetain(attrsFlag, pushInfoFlag);
        setRevFilter(new MarkFilter(owner, attrsFlag));
        sort(RevSort.TOPO);
        setRetainBody(false);
        markBoundaryStarts();
    }

    /**
     * Each remaining boundary commit is a start point, and its parents that are not boundary
     * commits themselves are marked uninteresting, so the walk stays within the boundary set
     * instead of descending into older history.
     */
    private void markBoundaryStarts() throws IOException {
        for (CommitNodeBuilder boundary : ((Collection<CommitNodeBuilder>) boundaryCommits.values())) {
            markStart(boundary);
            for (int i = 0; i < boundary.getParentCount(); ++i) {
                CommitNodeBuilder boundaryParent = (CommitNodeBuilder) boundary.getParent(i);
                if (!boundaryCommits.containsKey(boundaryParent.getCommitId())) {
                    markUninteresting(boundaryParent);
                }
            }
        }
    }

    /**
     * Dispatches on the mode last set by switchWalkType.
     */
    @Override
    public CommitNodeBuilder next() throws IOException {
        if (walkType == WalkType.PUSHABLE_COMMITS_WALK) {
            return nextPushable();
        } else if (walkType == WalkType.BOUNDARY_COMMITS_WALK) {
            return nextBoundary();
        } else {
            throw new CheckFailedException("Unknown walk type " + walkType);
        }
    }

    /**
     * Pulls from JGit until a commit that is not pushed appears, skipping pushed ones; returns
     * null only when the underlying walk is exhausted.
     */
    private CommitNodeBuilder nextPushable() throws IOException {
        CommitNodeBuilder nextNode = null;
        while (true) {

            CommitNodeBuilder current = (CommitNodeBuilder) super.next();
            if (current == null) {
                break;
            }

            loadPushInfo(current);
            if (!current.isPushed()) {
                nextNode = current;
                break;
            }
        }

        if (nextNode == null) {
            return null;
        }

        // Each pushed parent of the returned commit links new work to history already pushed; it
        // is recorded so the boundary mode walks it again.
        for (int i = 0; i < nextNode.getParentCount(); ++i) {
            CommitNodeBuilder parent = (CommitNodeBuilder) nextNode.getParent(i);
            loadPushInfo(parent);
            if (parent.isPushed()) {
                addBoundary(parent);
            }
        }

        return nextNode;
    }

    /**
     * Commits returned in this mode are expected to be pushed, and the check fails for one that is
     * not. Removing it from the map lets CommitIterator tell whether any boundary commit was left
     * unvisited.
     */
    private CommitNodeBuilder nextBoundary() throws IOException {
        CommitNodeBuilder builder = (CommitNodeBuilder) super.next();
        if (builder == null) {
            return builder;
        }

        loadPushInfo(builder);
        Check.checkWithMessage(builder.isPushed(), "Boundary commit " + builder.getCommitId() + " is not mapped to svn revision");
        removeBoundary(builder);
        return builder;
    }

    /**
     * Loads pushed info at most once per commit on this walk object. The flag is added in finally,
     * so a failed load is logged and not retried, and the commit keeps whatever pushed ref it had.
     */
    private void loadPushInfo(CommitNodeBuilder builder) {
        if (builder.has(pushInfoFlag)) {
            return;
        }

        ObjectRef commitId = builder.getCommitId();
        try {
            builder.setPushedRef(owner.loader.loadCommit(commitId));
        } catch (RepoException e) {
            ErrorLog.getInstance().logExceptionWithMessage(e, "Failed to load pushed commit info for commit " + commitId);
        } finally {
            builder.add(pushInfoFlag);
        }
    }

    private void addBoundary(CommitNodeBuilder peek) {
        boundaryCommits.put(peek.getCommitId(), peek);
    }

    private void removeBoundary(CommitNodeBuilder builder) {
        boundaryCommits.remove(builder.getCommitId());
    }

    public boolean hasBoundaryCommits() {
        return !boundaryCommits.isEmpty();
    }

    /**
     * Narrows JGit's return types; the cast holds because createCommit makes every commit of this
     * walk a CommitNodeBuilder.
     */
    @Override
    public CommitNodeBuilder lookupCommit(AnyObjectId id) {
        return (CommitNodeBuilder) super.lookupCommit(id);
    }

    @Override
    public CommitNodeBuilder parseCommit(AnyObjectId id) throws IOException {
        return (CommitNodeBuilder) super.parseCommit(id);
    }

    /**
     * JGit calls this to allocate commit objects; an id that is already a CommitNodeBuilder is
     * reused instead of being wrapped.
     */
    @Override
    protected CommitNodeBuilder createCommit(AnyObjectId id) {
        return id instanceof CommitNodeBuilder ? (CommitNodeBuilder) id : new CommitNodeBuilder(id);
    }

}

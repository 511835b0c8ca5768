package app.bridge.fetch;

import app.repo.tree.EmptyCommitFactory;
import app.errors.RepoException;
import app.soldevel.BranchLocator;
import app.soldevel.Check;
import app.soldevel.CommitInfo;
import app.soldevel.HistoryIndex;
import app.soldevel.LogEntry;
import app.soldevel.NodeInfo;
import app.soldevel.RepoContext;
import app.soldevel.RevisionMapper;
import app.soldevel.RevisionResolver;
import app.repo.ops.Branch;
import app.repo.ops.BranchName;
import app.repo.ops.ObjectRef;
import app.repo.ops.ReceiveStats;
import app.repo.ops.RefUpdateOp;
import app.repo.ops.StepObserver;
import app.repo.ops.SvnUrl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jgit.lib.CommitBuilder;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.TagBuilder;
import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNPropertyValue;

/**
 * Editor that turns each fetched revision of a branch into a commit, points the branch ref at it,
 * and optionally writes a tag for branches matched by the layout's tags binding.
 */
public class FetchEditor extends NoOpEditor implements EditDriver, ConfigurableEditor
{
    private final RepoContext             session;
    private final CommitInfo              context;
    private final FileSink          repoEditor;
    private final EntrySource deltaSink;
    private final boolean                       tagging;
    private final ReceiveStats        receivedStats;
    private MergeHandler parentResolver;

    private LogEntry revisionInfo;
    private Branch currentBranch;
    private StepObserver listener;
    private ObjectRef commit;
    private long               lastRevision;
    private Collection         knownParents;

    private EditDriver nextEditor;
    private RevisionResolver changeFactory;
    private CommitPolicy commitPolicy;
    private RevisionMapper overrideResolver;

    /**
     * Creates a new instance.
     *
     * @param repoEditor     the file sink.
     * @param session        the repository session.
     * @param context        the fetch context.
     * @param parentResolver resolves the parents of new commits.
     * @param deltaSink      the entry source.
     * @param tagging        whether to tag commits made on branches under the tags binding.
     * @param receivedStats  the received file statistics.
     */
    public FetchEditor(
        final FileSink repoEditor,
        final RepoContext    session,
        final CommitInfo  context,
		MergeHandler parentResolver,
		EntrySource   deltaSink,
        boolean tagging,
        ReceiveStats      receivedStats)
    {
        this.session = session;
        this.context = context;
        this.repoEditor = repoEditor;
        this.parentResolver = parentResolver;
        this.deltaSink = deltaSink;
        this.tagging = tagging;
        this.receivedStats = receivedStats;
        // Defaults make every setter optional: no step observer, no known-parents revision,
        // default branch-name resolver, commit on every revision, default commit override.
        listener = StepObserver.NONE;
        // -1 matches no real revision, so the paths given to setPaths are ignored until
        // setRevision names one.
        lastRevision = -1L;
        changeFactory = RevisionResolver.DEFAULT_RESOLVER;
        commitPolicy = CommitPolicy.ALWAYS_COMMIT;
        overrideResolver = RevisionMapper.DEFAULT;
    }

    
    public FetchEditor(
        final FileSink      repoEditor,
        final RepoContext session,
        final CommitInfo    context,
        boolean             needDelta,
        final String        defaultTip,
        boolean             tagging,
        ReceiveStats        receivedStats)
    {
        // With delta fetching the parents come from MergeHandler.PREFERRED and a MergeInfoReader;
        // otherwise from MergeHandler.NATURAL and a MergeInfoTracker.
        this(
            repoEditor,
            session,
            context,
            needDelta ? MergeHandler.PREFERRED : MergeHandler.NATURAL,
            needDelta ? new MergeInfoReader(repoEditor, session, context, defaultTip) :
                new MergeInfoTracker(repoEditor, session, context, defaultTip),
            tagging,
            receivedStats);
    }

    
    public ObjectRef getCommitId()
    {
        return commit;
    }

    
    public void setMergeHandler(final MergeHandler parentResolver)
    {
        this.parentResolver = parentResolver;
    }

    
    public MergeHandler getRoot()
    {
        return parentResolver;
    }

    
    public void setForce(final boolean force)
    {
        repoEditor.setRecursive(force);
    }

    
    /**
     * These parents replace the entry source's list only for the revision later passed to
     * setRevision.
     */
    public void setPaths(final Collection paths)
    {
        knownParents = paths;
    }

    
    public void setRevision(final long revision)
    {
        lastRevision = revision;
    }

    
    /**
     * The entry source and this editor must share the same LogEntry, since both read the revision
     * number from it.
     */
    public void setCallback(final LogEntry revisionInfo)
    {
        deltaSink.setLogEntry(revisionInfo);
        this.revisionInfo = revisionInfo;
    }

    
    public void setReportHandler(RevisionResolver changeFactory)
    {
        this.changeFactory = changeFactory;
    }

    
    public void setValidator(CommitPolicy commitPolicy)
    {
        this.commitPolicy = commitPolicy;
    }

    
    public void setListener(RevisionMapper resolver)
    {
        overrideResolver = resolver;
    }

    
    @Override
    public void targetRevision(final long revision) {}

    
    /**
     * Removes a branch ref, or hands the removal to the editor set by setFilter when there is one.
     */
    public void visit(RepoContext session, BranchName branchName)
        throws RepoException
    {
        if (nextEditor != null)
            nextEditor.visit(session, branchName);
        else
        {
            RefUpdateOp.deleteRef(session, branchName);
            // Local branches that tracked the removed ref stop tracking it.
            session.registerRef(branchName);
        }
    }


    
    /**
     * Moves a branch ref, or hands the move to the editor set by setFilter when there is one.
     */
    public void visitCopy(RepoContext session, BranchName branchName, ObjectRef newRef, boolean force) throws RepoException
    {
        if (nextEditor != null)
            nextEditor.visitCopy(session, branchName, newRef, force);
        else
        {
            RefUpdateOp.updateRef2(session, branchName, newRef, force);
        }
    }


    
    @Override
    public void beginNode(final Branch branch, final String copyFrom, final long copyRev)
        throws RepoException
    {
        deltaSink.beginNode(branch, copyFrom, copyRev);
        currentBranch = branch;
        logFetching();
        // Clears the previous node's commit so getCommitId returns null until finishNode writes
        // one.
        commit = null;
    }

    
    @Override
    public void endNode(Branch branch) throws RepoException
    {
        // When the repository has svn remotes, the branch is first pointed back at the commit recorded
        // for the previous revision, under the name resolved for that older revision, before it is
        // removed.
        if (session.hasSvnRemotes())
        {
            final long revision = revisionInfo.getRevision();
            final HistoryIndex historyIndex = context.getRevisionInfo(branch.toRef());
            // The index is asked for revision - 1, so a branch deleted in revision 10 is looked up
            // at revision 9.
            ObjectRef oldRef = historyIndex.getCommitAtOrAfter(revision - 1);

            if (oldRef != null)
            {
                long oldRevision = historyIndex.getLastRevisionBetween(revision - 1, 1);
                BranchName oldBranchName = changeFactory.resolve(context.getRemoteConfig().getBranchConfig(), branch, oldRevision);
                visitCopy(session, oldBranchName, oldRef, true);
            }
        }
        visit(session, branch.toRef());
    }

    
    @Override
    public SVNCommitInfo closeEdit() { return null; }

    
    @Override
    public void changeDirProperty(
        final String name,
        final SVNPropertyValue val)
        throws RepoException, IOException, SVNException
    {
        deltaSink.changeDirProperty(name, val);
    }

    
    @Override
    public void beginNodeRevision(final Branch branch, final long rev)
        throws RepoException, SVNException
    {
        deltaSink.beginNodeRevision(branch, rev);
        currentBranch = branch;
        logFetching();
        commit = null;
    }

    
    /**
     * The file sink must be advanced before currentEntry is read, so the tree passed on belongs to
     * this node.
     */
    @Override
    public void finishNode() throws RepoException
    {
        deltaSink.finishNode();
        repoEditor.advance();
        fetchRevision(repoEditor.currentEntry());
    }

    
    public void setFilter(EditDriver delegate)
    {
        nextEditor = delegate;
    }

    
    public void setOptions(StepObserver listener)
    {
        this.listener = listener;
    }

    
    /**
     * Decides between an override commit, a new commit and reusing the parent, then updates refs,
     * the optional tag, the observer and the history index, in that order.
     */
    private void fetchRevision(ObjectRef newRef)
        throws RepoException
    {
        // A node with no entry still gets a commit, made from the session's empty commit factory.
        if (newRef == null)
            newRef = new EmptyCommitFactory().write(session);

        // For a remote kept as snapshots, commits are written with no parents and
        // the history index is cleared below.
        final List parents = session.isLinked(context.getRemoteName()) ? Collections.emptyList() : getParents(revisionInfo.getRevision());
        boolean onBranch = isOnBranch(context, currentBranch);
        boolean unchanged = isUnchanged(currentBranch, revisionInfo, parents, newRef);
        // A changed tree always commits; only an unchanged tree asks the commit policy.
        boolean commitOk = !unchanged || commitPolicy.shouldCommit(session, context, currentBranch, revisionInfo, parents, onBranch);
        ObjectRef overrideCommit = overrideResolver == null ? null : overrideResolver.resolveCommit(currentBranch, revisionInfo.getRevision());

        // An override commit takes precedence over both the policy and the computed tree; it is
        // only registered, not rebuilt. As on push, a note already stored for it is kept.
        if (overrideCommit != null)
        {
            commit = overrideCommit;
            final SvnUrl url = revisionInfo.getRef().appendPath(currentBranch.getPath(), false);
            final BranchLocator notesInfo = new BranchLocator(url, revisionInfo.getRevision(), revisionInfo.getRemotePath());
            if (session.getRevisionIndex().loadCommit(commit) == null)
                session.getRevisionIndex().saveCommit(commit, notesInfo);
        }
        else if (commitOk)
        {
            CommitBuilder commitBuilder = new CommitBuilder();
            commitBuilder.setTreeId(ObjectRef.unwrap(newRef));
            commitBuilder.setAuthor(revisionInfo.getAuthor());
            // The revision's author is used as both author and committer.
            commitBuilder.setCommitter(revisionInfo.getAuthor());
            ObjectId[] parentIds = new ObjectId[parents.size()];

            for (int i = 0; i < parentIds.length; i++)
                parentIds[i] = ((ObjectRef) parents.get(i)).getObjectId();

            commitBuilder.setParentIds(parentIds);
            final SvnUrl url = revisionInfo.getRef().appendPath(currentBranch.getPath(), false);
            final BranchLocator notesInfo = new BranchLocator(url, revisionInfo.getRevision(), revisionInfo.getRemotePath());
            commit = session.getRevisionIndex().createCommit(commitBuilder,revisionInfo.getLogMessage(), notesInfo);
        }
        else
        {
            // Reached only when the tree is unchanged, which requires exactly one parent, so index
            // 0 exists.
            commit = (ObjectRef) parents.get(0);
        }

        Check.getLogger().info("fetched: hash = "+commit+", branch = "+currentBranch.toRef() +", revision = "+revisionInfo.getRevision());

        final HistoryIndex historyIndex = context.getRevisionInfo(currentBranch.toRef());

        // Must run before the branch ref is moved, so a previously recorded commit that is not a
        // parent still gets a ref of its own.
        applyUnlistedChange(currentBranch, historyIndex, revisionInfo.getRevision(), parents);
        visitCopy(session, currentBranch.toRef(), commit, true);

        if (tagging && onBranch)
        {
            ObjectRef tagId = createTag(commit, unchanged, commitOk, parents);
            BranchName tagName = changeForBranch(context, currentBranch);
            visitCopy(session, tagName, tagId, true);
        }

        listener.onStep(commit, currentBranch, revisionInfo.getRevision());

        // Clearing before record leaves the recorded commit as the only entry in the index.
        if (session.isLinked(context.getRemoteName()))
            historyIndex.clear();

        historyIndex.recordCommit(commit, revisionInfo.getRevision());

        if (overrideResolver != null && overrideCommit != null)
            overrideResolver.recordCommit(overrideCommit, currentBranch, revisionInfo.getRevision());

        // Reset so a later call cannot act on a branch whose node has already finished.
        currentBranch = null;
    }

    
    /**
     * Writes an annotated tag carrying the revision's message and author, named after the branch.
     */
    private ObjectRef createTag(ObjectRef newRef, boolean unchanged, boolean committed, final List parents) throws RepoException
    {
        ObjectRef target = chooseParent(newRef, unchanged, committed, parents);
        TagBuilder tagBuilder = new TagBuilder();
        tagBuilder.setMessage(revisionInfo.getLogMessage());
        tagBuilder.setObjectId(target.getObjectId(), Constants.OBJ_COMMIT);
        tagBuilder.setTagger(revisionInfo.getAuthor());
        tagBuilder.setTag(currentBranch.toRef().getName());
        return session.writeTag(tagBuilder);
    }

    
    private ObjectRef chooseParent(ObjectRef newRef, boolean unchanged, boolean committed, final List parents)
    {
        //No new commit, so tag the given commit.
        if (!committed)
            return newRef;

        //New commit, but no content changes, so use old commit id as tag target.
        if (unchanged)
        {
            // An unchanged revision always has a single parent; anything else is a broken
            // invariant.
            Check.requireEqualInts(1, parents.size());
            return (ObjectRef) parents.get(0);
        }

        //New commit, and content changes, so use Id of new commit as tag target.
        return newRef;
    }

    
    /**
     * True only for a file or copied node, not deleted, whose single parent already has exactly the new
     * tree.
     */
    private boolean isUnchanged(final Branch branch, final LogEntry revisionInfo, final List parents, final ObjectRef newRef)
        throws RepoException
    {
        final NodeInfo perm = revisionInfo.getContext().getRange(branch.getPath());

        if (perm == null || perm.isDeleted() || !(perm.isFile() || perm.hasCopyFrom()))
            return false;

        if (parents.size() != 1)
            return false;

        final ObjectRef parentId = (ObjectRef) parents.get(0);

        if (!newRef.equals(session.findTreeOfCommit(parentId)))
            return false;

        return true;
    }

   /*
    * points a branch name at the commit recorded for the previous revision
    * when that commit is not among the given parents
    */
    private void applyUnlistedChange(
        final Branch branch,
        final HistoryIndex historyIndex,
        final long rev,
        final List parents)
        throws RepoException
    {
        // Looks for the last indexed revision before rev; -1 means none exists.
        final long previousRev = historyIndex.getLastRevisionBetween(rev - 1, 0);

        if (previousRev == -1)
            return;

        final ObjectRef prevIndexedId = historyIndex.getCommitAtOrAfter(previousRev);

        if (prevIndexedId == null)
            return;

        //check whether the previously recorded commit is listed as parent
        boolean found = false;

        for (final Iterator i = parents.iterator(); i.hasNext();)
        {
            final ObjectRef parent = (ObjectRef) i.next();

            if (parent.equals(prevIndexedId))
                found = true;
        }

        // The earlier commit would otherwise be reachable from no ref once the branch moves on, so
        // it is kept under the name resolved for that revision, without forcing.
        if (!found)
        {
            BranchName branchName = changeFactory.resolve(context.getRemoteConfig().getBranchConfig(), branch, previousRev);
            visitCopy(session, branchName, prevIndexedId, false);
        }
    }


    
    /**
     * Known parents from setPaths are copied so the merge handler cannot alter the caller's
     * collection.
     */
    private List getParents(final long rev)
    {
        final ObjectRef oldRef = deltaSink.currentEntry();
        final ObjectRef newRef = deltaSink.parentEntry();

        List parents;

        if (null != knownParents && lastRevision == rev)
        {
            parents = new ArrayList();
            parents.addAll(knownParents);
        }
        else
            parents = deltaSink.children();

        return parentResolver.order(oldRef, newRef, parents);
    }

    private void logFetching()
    {
        Check.getLogger().debug("fetching: branch = "+currentBranch.toRef() +", revision = "+
            revisionInfo.getRevision() + ", receivedFileCount="+receivedStats.getCount());
    }

    /*
     * checks whether the layout's tags binding matches the given branch
     */
    private static boolean isOnBranch(final CommitInfo context, final Branch branch)
    {
        final Branch currentBranch = context.getRemoteConfig().getBranchConfig().getTags();
        return null != currentBranch && currentBranch.matchesPath(branch.getPath());
    }

    /**
     * Throws when there is no tags binding or when it yields no name for this branch.
     */
    private static BranchName changeForBranch(final CommitInfo context, final Branch branch)
    {
        return Check.requireNonNull(Check.requireNonNull(context.getRemoteConfig().getBranchConfig().getTags()).withMatchingPath(branch.getPath())).toRef();
    }


}

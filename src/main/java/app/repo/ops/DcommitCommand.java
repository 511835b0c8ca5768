/*
 * Sends local Git commits that lie on top of an SVN-tracked branch to the SVN repository, one new
 * revision per commit. execute runs pushToSvn, which collects the unsynced commits of remoteUrl
 * and opens the remote session and target branch. pushAll then commits them from the tail of the
 * list, and each step returns a new PushRange. With autoCommit, each revision is fetched back, and
 * when the fetched state differs the remaining local commits are replayed onto it; without it,
 * revision metadata is written locally. session, branchRef, previousRef and branchChanged are
 * shared by these steps and change after the first commit.
 */
package app.repo.ops;

import app.author.LogOptions;
import app.soldevel.BranchEntry;
import app.soldevel.BranchLocator;
import app.soldevel.BranchResolver;
import app.soldevel.BranchSyncState;
import app.soldevel.Check;
import app.soldevel.CommitInfo;
import app.repo.core.EditorHandler;
import app.soldevel.MergeInfoCalculator;
import app.soldevel.RepoContext;
import app.soldevel.RevisionTarget;
import app.history.graph.CommitList;
import app.svn.autoprops.PropertyComputer;
import app.svn.log.CommitCursor;
import eol.attributes.EscapeUtil;
import app.errors.AbortException;
import app.errors.CancelException;
import app.errors.CommitException;
import app.errors.RepoException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.revwalk.filter.RevFilter;

/**
 * Push git commit to an SVN repository.
 * It appends new commits on top of SVN branch.
 *
 */
public class DcommitCommand extends AbstractOperation
{

    /**
     * Helper that initializes the work repository, resets the index, rebases and cleans up;
     * prepare requires it to be non-null.
     */
    private final FetchOptions rebaser;
    /**
     * Local branch whose unsynced commits are pushed; with autoCommit it is also moved to the
     * rebased result.
     */
    private BranchName remoteUrl;
    /**
     * Remote session opened by collectCommits; collectCommits requires it to still be null when
     * the branch view has a synced commit.
     */
    private CommitInfo session;
    /**
     * SVN branch that commits go to; it takes previousRef's value after the first commit when
     * previousRef is set.
     */
    private Branch branchRef;
    private boolean verbose;
    private boolean repoLoaded;
    private SyncCallback listener;
    /**
     * Branch to create or replace with the first commit; it is named first in the branch message
     * and passed as copy source, then moved into branchRef and cleared.
     */
    private Branch previousRef;
    private boolean keepHistory;
    private String customMessage;
    private boolean branchChanged;
    private boolean replaceExisting;
    private boolean checkMerges;
    private boolean pushByTree;
    private boolean sendEnabled;
    private EntryKind svnRoot;
    private boolean historyFetched;
    private Collection ignoredPaths;
    /**
     * Commit limit for the ranges; prepare only allows a non-zero value when pushByTree is set.
     */
    private int maxCommits;
    private PropertyComputer filter;
    private boolean writeMetadata;
    private LogOptions mode;
    private boolean autoCommit;
    private boolean forceCommit;
    /**
     * Optional collector of commits fetched from SVN during the push; null turns off both the
     * collection and the merge-commit check against it.
     */
    private CommitList pendingCommits;
    private boolean skipEmpty;



    public DcommitCommand(RepoContext context, FetchOptions rebaser)
    {
        super(context);
        this.rebaser = rebaser;
    }


    /**
     * Reports the start commit and start revision of the final range to the listener, if one is
     * set.
     */
    @Override
    public void execute(ProgressMonitor monitor) throws RepoException
    {
        PushRange range = pushToSvn(monitor);
        if (listener != null)
        {
            ObjectRef ref = ObjectRef.fromNonZero(range.start.getId());
            listener.onSync(session.getRemoteName(), remoteUrl, ref, 0L, true, branchRef, range.startRevision, false, false);
        }
    }


    /**
     * Rejects bad option sets before running: a remote url and a rebaser are always needed, a
     * changed branch needs previousRef, and both a commit limit and merge checking need
     * pushByTree.
     */
    @Override
    protected void prepare()
    {
        Check.requireNonNull(remoteUrl);
        if (branchChanged)
        {
            Check.requireNonNull(previousRef);
        }

        Check.requireNonNull(rebaser);

        if (!pushByTree)
        {
            Check.requireEqualInts(0, maxCommits);
        }

        if (checkMerges)
        {
            Check.check(pushByTree);
        }
    }


    /**
     * Sets defaults for most options; remoteUrl, pushByTree and ignoredPaths are not touched here.
     */
    @Override
    protected void initialize()
    {
        setVerbose(true);
        setRepoLoaded(false);
        setPreviousRef((Branch)null);
        setKeepHistory(false);
        setListener((SyncCallback)null);
        setBranchChanged(false);
        setReplaceExisting(false);
        setCheckMerges(false);
        setSvnRoot((EntryKind)null);
        setHistoryFetched(false);
        setMaxCommits(0);
        setFilter(PropertyComputer.DEFAULT);
        setWriteMetadata(true);
        setMode(LogOptions.DEFAULT);
        setAutoCommit(true);
        setSendEnabled(true);
        setCustomMessage((String)null);
        setForceCommit(true);
        setPendingCommits((CommitList)null);
        setSkipEmpty(true);
    }


    public void setRemoteUrl(BranchName url)
    {
        this.remoteUrl = url;
    }


    public void setVerbose(boolean verbose)
    {
        this.verbose = verbose;
    }


    public void setAutoCommit(boolean autoCommit)
    {
        this.autoCommit = autoCommit;
    }


    public boolean getAutoCommit()
    {
        return autoCommit;
    }


    public void setPreviousRef(Branch previousRef)
    {
        this.previousRef = previousRef;
    }


    public void setRepoLoaded(boolean loaded)
    {
        this.repoLoaded = loaded;
    }


    public void setKeepHistory(boolean keep)
    {
        this.keepHistory = keep;
    }


    public void setListener(SyncCallback listener)
    {
        this.listener = listener;
    }


    public void setBranchChanged(boolean changed)
    {
        this.branchChanged = changed;
    }


    public void setReplaceExisting(boolean replace)
    {
        this.replaceExisting = replace;
    }


    public void setPushByTree(boolean build)
    {
        this.pushByTree = build;
    }


    public void setCheckMerges(boolean checkMerges)
    {
        this.checkMerges = checkMerges;
    }


    public void setSvnRoot(EntryKind kind)
    {
        this.svnRoot = kind;
    }


    public void setHistoryFetched(boolean historyFetched)
    {
        this.historyFetched = historyFetched;
    }


    public void setIgnoredPaths(Collection ignoredPaths)
    {
        this.ignoredPaths = ignoredPaths;
    }


    public void setMaxCommits(int limit)
    {
        this.maxCommits = limit;
    }


    public void setWriteMetadata(boolean metadata)
    {
        this.writeMetadata = metadata;
    }


    public void setMode(LogOptions mode)
    {
        this.mode = mode;
    }


    public void setFilter(PropertyComputer filter)
    {
        this.filter = filter;
    }


    public void setSendEnabled(boolean enabled)
    {
        this.sendEnabled = enabled;
    }


    public void setCustomMessage(String customMessage)
    {
        this.customMessage = customMessage;
    }


    public void setForceCommit(boolean forceCommit)
    {
        this.forceCommit = forceCommit;
    }


    /**
     * Supplying a list turns on collection of fetched foreign commits and the merge-commit check
     * against them.
     */
    public void setPendingCommits(CommitList pendingCommits)
    {
        this.pendingCommits = pendingCommits;
    }


    public void setSkipEmpty(boolean skipEmpty)
    {
        this.skipEmpty = skipEmpty;
    }


    public CommitList getPendingCommits()
    {
        return pendingCommits;
    }


    /**
     * HEAD is resolved before anything moves, so commitIfNeeded can restore it both after success
     * and after a failed push; a cancel skips that restore.
     */
    private PushRange pushToSvn(ProgressMonitor monitor) throws RepoException
    {
        RevisionTarget target = repo.resolveBranch(BranchName.HEAD);
        // Unless the repository is marked as loaded, a non-bare repository has the rebaser
        // initialized first.
        if (!repoLoaded && !repo.isBare())
        {
            fetchFromSvn();
        }

        PushRange state = collectCommits(remoteUrl);
        // This check needs session, which collectCommits has just opened.
        if (repo.isLinked(session.getRemoteName()))
        {
            throw new RepoException("The repository is \"snapshot\", unable to push");
        }

        // When history is not marked as fetched, the remote UUID is validated before pushing.
        if (!historyFetched)
        {
            resetRepository();
        }

        try
        {
            PushRange result = pushAll(state, monitor);
            commitIfNeeded(target);
            return result;
        }
        catch (CancelException e)
        {
            throw e;
        }
        catch (RepoException e)
        {
            commitIfNeeded(target);
            throw e;
        }
    }


    /**
     * Only a HEAD that resolved to a tree is restored, and only with autoCommit.
     */
    private void commitIfNeeded(RevisionTarget target) throws RepoException
    {
        if (getAutoCommit())
        {
            if (target.isTree())
            {
                commitToSvn(target);
            }
        }
    }


    /**
     * Reads the commits of url's branch view until the cursor ends or yields null, then picks the
     * base commit and revision that the push starts from.
     */
    private PushRange collectCommits(BranchName url) throws RepoException
    {
        BranchSyncState unsynced = repo.openBranchView(url);
        List commits = new ArrayList();
        CommitCursor iter = unsynced.open();
        while (iter.hasNext())
        {
            RevCommit commit = (RevCommit) iter.next();
            if (commit == null)
            {
                break;
            }
            commits.add(commit);
        }

        RevCommit current;
        long revision;
        // With no synced commit, the target must come from svnRoot, and the push starts at the
        // last fetched revision with no base commit.
        if (unsynced.hasNoCommit())
        {
            current = null;
            Check.requireNonNullMsg(svnRoot, "All history consists of local commits, don't know remoteId and branch where to send commits.");
            setupRemoteBranch();
            revision = session.getLastFetchedRevision();
        }
        else
        {
            // Otherwise the synced commit is the base; session and branchRef must still be unset
            // so that they are opened from that commit's remote.
            current = unsynced.getCommit();
            Check.requireNull(session);
            Check.requireNull(branchRef);
            updateRemoteRef(unsynced, commits.size() != 0);
            revision = unsynced.getRevision();
        }

        // start and end both begin at the base commit, -1 marks that nothing has been committed
        // yet, and a fresh rebase state is attached.
        return new PushRange(commits, maxCommits, current, current, revision, false, -1L, newRebaseState());
    }


    private void resetRepository() throws RepoException
    {
        session.validateUuid();
    }


    /**
     * Resets the index to the saved target and points HEAD back at it.
     */
    private void commitToSvn(RevisionTarget target) throws RepoException
    {

        rebaser.resetIndex(repo, target, true);
        RefUpdateOp.applyTree(repo, BranchName.HEAD, target);

    }


    private void fetchFromSvn() throws RepoException
    {
        rebaser.initialize(repo);
    }


    private void setupRemoteBranch() throws RepoException
    {
        BranchEntry remote = repo.getSvnLayout().getRequiredRemote(svnRoot);
        session = repo.openRemote(remote);
        branchRef = null;
    }


    /**
     * Opens the branch's remote and decides whether a branch must be created first.
     */
    private void updateRemoteRef(BranchSyncState unsynced, boolean hasOldCommits) throws RepoException
    {
        BranchEntry remote = unsynced.requireRemote();
        session = repo.openRemote(remote);
        branchRef = Check.requireNonNull(unsynced.getBranch());
        // branchChanged becomes true only when a different previousRef is given and no unsynced
        // commits exist; when previousRef names the same branch and replacement is off, the branch
        // already exists and the creation step is dropped.
        if (!(previousRef == null || branchRef.equals(previousRef) || hasOldCommits))
        {
            branchChanged = true;
        }
        else if (!(!branchRef.equals(previousRef) || replaceExisting))
        {
            previousRef = (Branch)null;
            branchChanged = false;
        }

    }


    /**
     * When a new branch must be created first, an extra commit with no tree change does that; then
     * commits are sent one at a time until the range is empty.
     */
    protected PushRange pushAll(PushRange range, ProgressMonitor monitor) throws RepoException
    {
        range = needsRebase() ? pushFirstCommit(range, monitor) : range;

        while (range.hasMore())
        {
            range = pushOneCommit(range, monitor);
        }

        // With autoCommit, the commits left in the range are replayed onto range.start and the
        // list is re-read from remoteUrl.
        if (getAutoCommit())
        {
            ObjectRef treeId = ObjectRef.fromNonZero(range.start);
            sendToSvn(range.end, range.commits, range.filter, treeId, false);
            List refreshedCommits = listRemoteCommits(repo, remoteUrl);
            range = new PushRange(refreshedCommits, maxCommits, range.start, range.end, range.startRevision, false, range.endRevision, range.filter);
        }

        return range;
    }


    /**
     * Takes the last commit in the list, strips trailing end-of-line from its message and commits
     * its tree against the current end.
     */
    private PushRange pushOneCommit(PushRange range, ProgressMonitor monitor) throws RepoException
    {
        monitor.checkCanceled();
        RevCommit target = range.lastCommit();
        String message = getCommitKey(target);
        range = sendCommit(range, target, message, monitor);
        if (getAutoCommit())
        {
            return finishPush(range, true);
        }
        else
        {
            // Without autoCommit nothing is fetched back, so the new revision is recorded locally:
            // the commit is mapped to the branch url at that revision, indexed as a node, and
            // stored as fetched.
            if (range.endRevision != -1L)
            {
                ObjectRef ref = ObjectRef.wrap(target);
                String path = branchRef.getPath();
                SvnUrl root = session.getRemoteConfig().getRepositoryRoot();
                SvnUrl url = root.appendPath(path, false);
                BranchLocator data = new BranchLocator(url, range.endRevision, session.getUuid());
                repo.getRevisionIndex().saveCommit(ref, data);
                repo.getRevisionIndex().createNode(session.getUuid(), branchRef.toRef().getName(), range.endRevision, ref);
                session.storeFetchedRevision(range.endRevision);
            }

            // The pushed commit becomes both start and end; if no revision was made (-1), the
            // previous start revision is kept.
            return new PushRange(range.commits, range.limit, target, target, range.endRevision == -1L ? range.startRevision : range.endRevision, false, range.endRevision, range.filter);
        }
    }


    /**
     * Commits with zero trees on both sides so that only the branch copy from previousRef is made,
     * using the custom or generated message; a result of -1 fails the push.
     */
    private PushRange pushFirstCommit(PushRange range, ProgressMonitor monitor) throws RepoException
    {
        monitor.checkCanceled();
        String message = buildBranchMessage(range.startRevision);
        long revision = commitBranch(ObjectRef.zero(), ObjectRef.zero(), monitor, message, range.startRevision, null);
        Check.checkWithMessage(revision != -1L, "Unable to create a the branch in separate commit");
        range = new PushRange(range.commits, maxCommits, range.start, range.start, range.startRevision, false, revision, range.filter);
        if (getAutoCommit())
        {
            return finishPush(range, false);
        }
        else
        {
            // Without autoCommit, the revision is stored and, if the now-current branch resolves
            // locally, indexed against it.
            session.storeFetchedRevision(range.endRevision);
            BranchName name = branchRef.toRef();
            ObjectRef objectRef = repo.findBlob(name);
            if (objectRef != null)
            {
                repo.getRevisionIndex().createNode(session.getUuid(), name.getName(), revision, objectRef);
            }

            return range;
        }
    }


    /**
     * Diffs the tree of the current end (null when there is no base) against the target's tree; on
     * success the sent commit is dropped from the tail of the list.
     */
    private PushRange sendCommit(PushRange range, RevCommit target, String message, ProgressMonitor monitor) throws RepoException
    {
        ObjectRef base = toTreeId(range.end);
        ObjectRef remote = toTreeId(target);
        // A merge commit is refused when pending fetched commits are reachable from it.
        if (checkMerges && isMergeCommit(target))
        {
            checkMergeCommit(target);
        }

        EditorHandler merges = prepareMergeInfo(target);

        try
        {
            long revision = commitBranch(base, remote, monitor, message, range.startRevision, merges);
            return new PushRange(range.commits.subList(0, range.commits.size() - 1), maxCommits, range.start, target, range.startRevision, merges != null, revision, range.filter);
        }
        catch (CommitException e)
        {
            // On a failed commit with autoCommit, the remaining commits are replayed onto start
            // when there is an end, then the error is rethrown.
            if (getAutoCommit())
            {
                ObjectRef treeId = ObjectRef.fromNonZero(range.start);
                if (range.end != null)
                {
                    sendToSvn(range.end, range.commits, range.filter, treeId, false);
                }

                listRemoteCommits(repo, remoteUrl);
            }

            throw e;
        }
    }


    private void checkMergeCommit(RevCommit mergeCommit) throws RepoException
    {
        CommitList commits = getPendingCommits();
        // With no pending list, or an empty one, there is nothing to check.
        if (commits == null)
        {
            return;
        }
        else
        {
            List pending = commits.getCommits();
            if (pending.size() > 0)
            {
                if (hasFetchedCommits(mergeCommit, pending))
                {
                    throw new RepoException("Unable to send merge commit " + mergeCommit.getName() + " to the SVN repository. While sending we've fetched commits that were done by someone else: " + commits + ". Please review fetched changes and retry.");
                }
            }
        }
    }


    /**
     * Walks every ancestor of the merge commit, itself included, and stops at the first one that
     * is in the fetched list; the walk is disposed in every case.
     */
    private boolean hasFetchedCommits(RevCommit mergeCommit, List fetched) throws RepoException
    {
        RevWalk walk = new RevWalk(repo.getRepository());

        boolean alreadyFetched;
        try
        {
            walk.reset();
            walk.markStart(walk.lookupCommit(mergeCommit.getId()));
            alreadyFetched = false;
            walk.setRevFilter(RevFilter.ALL);
            Iterator iter = walk.iterator();

            while (iter.hasNext())
            {
                RevCommit commit = (RevCommit)iter.next();
                if (fetched.contains(commit))
                {
                    alreadyFetched = true;
                    break;
                }
            }

            return alreadyFetched;
        }
        catch (IOException e)
        {
            throw RepoException.wrap(e);
        }
        finally
        {
            walk.dispose();
        }
    }


    /**
     * A null commit maps to null, which means no base tree.
     */
    private ObjectRef toTreeId(RevCommit commit)
    {
        return commit != null ? ObjectRef.fromNonZero(commit.getTree()) : null;
    }


    private String getCommitKey(RevCommit target)
    {
        return EscapeUtil.stripTrailingEol(BranchResolver.getCommitMessage(target));
    }


    /**
     * True only when a branch must be created first: the target is marked as changed and either
     * differs from previousRef or replacement was asked for.
     */
    private boolean needsRebase()
    {
        return branchChanged && hasRemoteChanges();
    }


    /**
     * Merge info is computed only with checkMerges; forceCommit decides whether merges are
     * included.
     */
    private EditorHandler prepareMergeInfo(RevCommit target) throws RepoException
    {
        if (!checkMerges)
        {
            return null;
        }
        else
        {
            MergeInfoCalculator calculator = new MergeInfoCalculator(repo, session, branchRef, ObjectRef.fromNonZero(target));
            calculator.setIncludeMerges(forceCommit);
            return calculator.computeMergeInfo();
        }
    }


    /**
     * Reads previousRef without a null check; needsRebase calls it only when branchChanged is set,
     * which prepare and updateRemoteRef tie to a non-null previousRef.
     */
    private boolean hasRemoteChanges()
    {
        return !previousRef.equals(branchRef) || replaceExisting;
    }


    /**
     * Fetches the branch back from SVN up to the new revision, then rebuilds the range from the
     * fetched branch tip.
     */
    private PushRange refreshBranch(PushRange range) throws RepoException
    {
        sendCommitTo(range.end, range.endRevision);
        return reloadCommit(range);
    }


    /**
     * Fetch with no explicit start; when a revision was made it becomes the limit, copy stopping
     * is turned off, and a checked merge commit also passes its extra parents' ids.
     */
    private void sendCommitTo(RevCommit commit, long endRevision) throws RepoException
    {
        LayoutFetcher importer = new LayoutFetcher(repo, session.getRemoteName(), rebaser);
        importer.setStartRevision(-1L);
        if (endRevision != -1L)
        {
            importer.setLimit(endRevision);
            if (checkMerges && isMergeCommit(commit))
            {
                importer.setPaths(getExtraParents(commit));
            }

            importer.setStopOnCopy(false);
        }

        importer.setStrictLog(true);
        importer.setIgnoreMerges(writeMetadata);
        importer.setLogOptions(mode);
        importer.setProperty((BranchName)null);
        importer.perform(ProgressMonitor.DEFAULT);
    }


    /**
     * The fetched branch tip must carry revision metadata, otherwise the check fails.
     */
    private PushRange reloadCommit(PushRange range) throws RepoException
    {
        BranchName name = branchRef.toRef();
        ObjectRef blob = repo.resolveBlob(name);
        BranchLocator data = repo.getRevisionIndex().loadCommit(blob);
        if (data == null)
        {
            Check.fail("The commit being fetched is without metadata: BUG");
            throw new IllegalStateException();
        }
        else
        {
            long startRevision = data.getMinimalRevision();
            RevCommit startCommit = repo.parseCommit(blob);
            ObjectRef endRef = ObjectRef.wrap(range.end);
            // With pushByTree, a pushed commit that is neither the old start nor the fetched tip
            // is linked to the tip in the rebase state and marked.
            if (!endRef.equals(ObjectRef.fromNonZero(range.start)) && !endRef.equals(blob) && pushByTree)
            {
                range.filter.link(endRef, blob);
                range.filter.markCommit(endRef);
            }

            // start moves to the fetched tip at its minimal revision, while end stays the pushed
            // commit.
            return new PushRange(range.commits, maxCommits, startCommit, range.end, startRevision, range.inclusive, range.endRevision, range.filter);
        }
    }


    /**
     * Decides whether the fetched state differs from what was pushed, so that local commits must
     * be rewritten. It returns false only when both the pushed commit and the fetched tip are root
     * commits, or when each has one parent, the fetched tip's parent is the pushed base, both
     * trees are equal, and the next commit, if any, is not a merge. Example: pushed C on B, and a
     * fetched C2 on B with C's tree, gives false.
     */
    private boolean hasDiff(PushRange state, PushRange refreshState)
    {
        RevCommit[] parents = getParents(state.end);
        ObjectId stateCommit = pickParentId(parents, state.start);
        if (refreshState.inclusive)
        {
            return true;
        }
        else if (!refreshState.isRevisionBound())
        {
            return true;
        }
        else
        {
            RevCommit[] refreshParents = getParents(refreshState.start);
            if (parents.length == 0 && refreshParents.length == 0)
            {
                return false;
            }
            else if (parents.length == 1 && refreshParents.length == 1 && refreshParents[0].equals(stateCommit) && refreshState.end.getTree().equals(refreshState.start.getTree()) && (!refreshState.hasMore() || !isMergeCommit(refreshState.lastCommit())))
            {
                return false;
            }
            else
            {
                return true;
            }
        }
    }


    /**
     * Prefers the range's start; without one, it uses the commit's single parent, or null when
     * there isn't exactly one.
     */
    private ObjectId pickParentId(RevCommit[] parents, RevCommit start)
    {
        if (start != null)
        {
            return start;
        }
        else
        {
            return parents.length == 1 ? parents[0] : null;
        }
    }


    /**
     * When the fetched state differs and a commit was applied, the remaining local commits are
     * replayed onto the fetched tip and the range restarts there with a fresh rebase state;
     * otherwise the refreshed range is kept as it is.
     */
    private PushRange buildResult(PushRange state, PushRange refreshState, boolean applied) throws RepoException
    {
        boolean changed = hasDiff(state, refreshState);
        if (changed && applied)
        {
            ObjectRef rootId = ObjectRef.wrap(refreshState.start.getId());
            sendToSvn(refreshState.end, refreshState.commits, refreshState.filter, rootId, !refreshState.isRevisionBound());
            List refreshedCommits = listRemoteCommits(repo, remoteUrl);
            return new PushRange(refreshedCommits, maxCommits, refreshState.start, refreshState.start, refreshState.startRevision, false, refreshState.endRevision, newRebaseState());
        }
        else
        {
            List commits = refreshState.commits;
            return new PushRange(commits, maxCommits, refreshState.start, refreshState.end, refreshState.startRevision, false, refreshState.endRevision, refreshState.filter);
        }
    }


    /**
     * Refreshes from SVN, records foreign commits when a pending list is set, then builds the next
     * range; after branch creation applied is false, so nothing is replayed.
     */
    private PushRange finishPush(PushRange state, boolean applied) throws RepoException
    {
        PushRange refreshState = refreshBranch(state);
        if (hasPendingCommits())
        {
            updateMergeState(state, refreshState);
        }

        return buildResult(state, refreshState, applied);
    }


    private boolean hasPendingCommits()
    {
        return getPendingCommits() != null;
    }


    private void updateMergeState(PushRange state, PushRange refreshState) throws RepoException
    {
        RevCommit previousRoot = state.start;
        RevCommit refreshRoot = refreshState.start;
        long backRevision = refreshState.endRevision;
        // Nothing is recorded when no tip was fetched or the tip did not move.
        if (refreshRoot == null)
        {
            return;
        }
        else if (previousRoot != null && previousRoot.getId().equals(refreshRoot.getId()))
        {
            return;
        }
        else
        {
            notifyNewCommits(previousRoot, refreshRoot, backRevision);
        }
    }


    /**
     * Walks back from the fetched tip until it reaches the old start, collecting each commit whose
     * revision metadata is at a revision other than the one just committed.
     */
    private void notifyNewCommits(RevCommit previousRoot, RevCommit refreshRoot, long backRevision) throws RepoException
    {
        RevWalk walker = new RevWalk(repo.getRepository());
        try
        {
            CommitCursor iter = BranchResolver.newCommitIterator(walker, refreshRoot);

            while(iter.hasNext()) 
            {
                RevCommit commit = (RevCommit) iter.next();
                if (commit == null || previousRoot != null && previousRoot.getId().equals(commit.getId())) 
                {
                    break;
                }

                BranchLocator data = repo.getRevisionIndex().loadCommit(ObjectRef.wrap(commit));
                if (data != null && data.getMinimalRevision() != backRevision)
                {
                    addPendingCommit(commit);
                }
            }
        }
        finally
        {
            walker.dispose();
        }

    }


    private void addPendingCommit(RevCommit commit)
    {
        CommitList commits = getPendingCommits();
        if (commits != null)
        {
            commits.add(commit);
        }

    }


    private String buildBranchMessage(long revision)
    {
        if (customMessage != null)
        {
            return customMessage;
        }
        else
        {
            return defaultBranchMessage(revision);
        }
    }


    /**
     * For example, with replacement off, previousRef at branches/x, branchRef at trunk and
     * revision 42, this yields "Created branch /branches/x from /trunk:42"; a revision of -1
     * leaves out the ":42" part.
     */
    private String defaultBranchMessage(long revision)
    {
        StringBuilder message = new StringBuilder();
        if (replaceExisting)
        {
            message.append("Created or replaced");
        }
        else
        {
            message.append("Created");
        }

        message.append(" branch /");
        message.append(previousRef.getPath());
        if (branchRef != null)
        {
            message.append(" from /").append(branchRef.getPath());
            if (revision != -1L)
            {
                message.append(':').append(revision);
            }
        }

        return message.toString();
    }


    /**
     * Runs one SVN commit from the base tree to the target tree on branchRef at parentRevision,
     * with the configured options, and returns the new revision, where -1 means none was made.
     */
    private long commitBranch(ObjectRef base, ObjectRef target, ProgressMonitor monitor, String message, long parentRevision, EditorHandler commitHandler) throws RepoException
    {
        CommitOperation operation = new CommitOperation(repo, session, base, target, branchRef, parentRevision);
        operation.setCopySource(previousRef);
        operation.setLogMessage(message);
        operation.setAbortIfEmpty(verbose);
        operation.setRetryOnConflict(keepHistory);
        operation.setReplaceMode(branchChanged);
        operation.setAllowReplace(replaceExisting);
        operation.setSkipRevisionCheck(replaceExisting);
        operation.setCommitHandler(commitHandler);
        operation.setPropertyFilter(filter);
        operation.setCheckMoves(skipEmpty);
        // The parent revision is pinned only when replacing or creating a branch.
        if (replaceExisting || previousRef != null)
        {
            operation.setExplicitRevision(parentRevision);
        }

        operation.perform(monitor);
        // After the first commit the created branch becomes the target, so later commits go to it
        // and branch creation is not repeated.
        if (previousRef != null)
        {
            branchRef = previousRef;
            previousRef = (Branch)null;
            branchChanged = false;
        }

        return operation.getNewRevision2();
    }


    /**
     * Does nothing without a root or when sending is off; otherwise it rewrites by commit mapping
     * with pushByTree, or rebases without it.
     */
    private void sendToSvn(RevCommit importRoot, List commits, Request rebaseState, ObjectRef rootId, boolean resetBranch) throws RepoException
    {
        if (rootId != null && sendEnabled)
        {
            if (pushByTree)
            {
                commitWithTree(rootId, commits, rebaseState);
            }
            else
            {
                resetToCommit(importRoot, rootId);
            }
        }
    }


    /**
     * The last list entry is the next local commit; a parentless one is replaced by the root,
     * otherwise its first parent is linked to the root.
     */
    private void commitWithTree(ObjectRef rootId, List commits, Request rebaseState) throws RepoException
    {
        if (commits.size() != 0)
        {
            RevCommit next = (RevCommit)commits.get(commits.size() - 1);
            if (next.getParentCount() == 0)
            {
                ObjectRef commitRef = ObjectRef.wrap(next);
                rebaseState.replace(commitRef, rootId);
                rebaseState.markCommit(commitRef);
            }
            else
            {
                RevCommit[] parents = getParents(next);
                ObjectRef parentRef = ObjectRef.fromNonZero(parents[0]);
                rebaseState.link(parentRef, rootId);
                rebaseState.markCommit(parentRef);
            }
        }

        // Every ref is registered: tips unknown to the state are added and mapped ones are marked.
        Iterator iter = repo.listRefs().iterator();

        while (iter.hasNext())
        {
            BranchName name = (BranchName)iter.next();
            ObjectRef blob = repo.resolveBlob(name);
            if (rebaseState.mapCommit(blob) == null)
            {
                rebaseState.addCommit(blob);
            }
            else
            {
                rebaseState.markCommit(blob);
            }
        }

        CommitOperation2 attrOperation = new CommitOperation2(repo, rebaseState, rebaser);
        attrOperation.setRetainState(true);
        attrOperation.setHook(new TagCommitRewriter(repo, rebaser, ignoredPaths));
        attrOperation.perform(ProgressMonitor.DEFAULT);
        // A dirty sequencer after rewriting means conflicts, and the push fails.
        if (attrOperation.getSequencer().isDirty())
        {
            throw new RepoException("The received commits conflict with local commits, resolve conflicts manually or abort");
        }
        else
        {
            // With nothing left to replay, remoteUrl is simply moved to the root.
            if (commits.size() == 0)
            {
                RefUpdateOp.applyTreeWithCallback(repo, remoteUrl, new RevisionTarget(rootId), rebaser);
            }

        }
    }


    /**
     * Rebases the commits from target onto rootId, and nothing is done when HEAD already equals
     * the root. A remoteUrl other than HEAD first has the index reset to its commit and is then
     * moved to the rebased HEAD.
     */
    private void resetToCommit(RevCommit target, ObjectRef rootId) throws RepoException
    {
        ObjectRef targetId = target == null ? null : ObjectRef.fromNonZero(target);
        try
        {
            rebaser.initialize(repo);
            if (remoteUrl != BranchName.HEAD)
            {
                rebaser.resetIndex(repo, new RevisionTarget(repo.resolveBlob(remoteUrl)), true);
            }

            if (repo.resolveBlob(BranchName.HEAD).equals(rootId))
            {
                return;
            }

            rebaser.rebase(repo, null, targetId, rootId);
        }
        catch (AbortException e)
        {
            // Cleanup is tried before the abort is rethrown.
            abortRebase();
            throw e;
        }

        if (remoteUrl != BranchName.HEAD)
        {
            RefUpdateOp.updateRef2(repo, remoteUrl, repo.resolveBlob(BranchName.HEAD), false);
        }

    }


    /**
     * A cleanup failure is only logged, so the original abort still propagates.
     */
    private void abortRebase() throws RepoException
    {
        try
        {
            rebaser.cleanup(repo);
        }
        catch (RepoException e)
        {
            Check.getLogger().warn("Unable to abort rebase", e);
        }

    }

    /**
     * Commits from the cursor at url's commit are kept, in cursor order, until it yields null.
     */
    private List listRemoteCommits(RepoContext repo, BranchName url) throws RepoException
    {
        // Opens a view at the commit that url resolves to, not the branch view used by
        // collectCommits.
        BranchSyncState unsynced = repo.openCommitView(repo.resolveBlob(url));
        List commits = new ArrayList();
        CommitCursor iter = unsynced.open();

        while (iter.hasNext())
        {
            RevCommit commit = (RevCommit) iter.next();
            if (commit == null)
            {
                break;
            }
            commits.add(commit);
        }

        return commits;
    }


    private Request newRebaseState() throws RepoException
    {
        return new ExtendedCommitFilter(repo);
    }


    /**
     * Never returns null, so callers can read the length directly.
     */
    private RevCommit[] getParents(RevCommit commit)
    {
        RevCommit[] parents = commit.getParents();
        return parents == null ? new RevCommit[0] : parents;
    }


    private boolean isMergeCommit(RevCommit commit)
    {
        return commit.getParentCount() > 1;
    }


    /**
     * Called only for merge commits, so the parent count is at least two; it collects the ids of
     * every parent after the first.
     */
    private Collection getExtraParents(RevCommit commit)
    {
        Collection extraParents = new ArrayList(commit.getParentCount() - 1);
        RevCommit[] parents = getParents(commit);

        for (int i = 1; i < parents.length; ++i)
        {
            extraParents.add(ObjectRef.fromNonZero(parents[i]));
        }

        return extraParents;
    }
}

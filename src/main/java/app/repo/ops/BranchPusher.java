/*
 * Pushes queued local branches and tags to svn remotes. execute first checks HEAD against the
 * create and replace flags, derives HEAD's tracking target and rejects two branches that share one
 * tracking ref. It then resolves each branch's spec and remote into branchTargets, handles
 * branches with no commits, hands the rest to PushPlanner and pushes tags last. mapBranch is where
 * the configured flags become a DcommitCommand, and both the planner and tag pushes need a
 * branchTargets entry for the ref first. Static helpers walk a branch's tree history and compare
 * ignore or attribute rule lists for a visitor.
 */
package app.repo.ops;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.jgit.errors.MissingObjectException;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevObject;
import org.eclipse.jgit.revwalk.RevTag;
import org.eclipse.jgit.revwalk.RevWalk;
import org.tmatesoft.svn.core.SVNDirEntry;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.io.SVNRepository;

import app.soldevel.BranchEntry;
import app.soldevel.BranchMapper;
import app.soldevel.BranchSyncState;
import app.soldevel.Check;
import app.soldevel.CommitInfo;
import app.soldevel.Layout;
import app.soldevel.RemoteConfigs;
import app.soldevel.RepoContext;
import app.svn.log.CommitCursor;
import app.author.LogOptions;
import app.svn.autoprops.PropertyComputer;
import app.history.graph.CommitList;
import app.history.graph.PushPlanner;
import app.repo.tree.EditContext;
import app.repo.tree.ReplayEditor;
import app.repo.tree.TreeBuilder;
import app.repo.tree.TreeReplay;
import app.attributes.IgnoreFormat;
import app.attributes.IgnorePattern;
import app.attributes.IgnoreRuleBase;
import app.attributes.RuleFile;
import app.errors.CancelException;
import app.errors.RecoverableException;
import app.errors.RepoException;

/**
 * Pushes commits into svn.
 *
 */
public class BranchPusher extends AbstractOperation implements BranchMapper
{
    /**
     * Refs queued by addBranch. pushBranches removes those with zero commits before the rest reach
     * PushPlanner.
     */
    private final List branches;
    private final List tags;
    /**
     * Maps each ref to its TrackingPair. prepareBranches and pushTag fill it, and mapBranch reads
     * it.
     */
    private final Map branchTargets;
    private final FetchOptions context;
    /**
     * Revision numbers per branch from setRevision, handed unchanged to PushPlanner.
     */
    private final Map branchRevisions;
    private SyncCallback handler;
    /**
     * Set by deriveHeadTracking, and only when HEAD is queued. prepareBranches and
     * checkDuplicateRemotes read it for HEAD.
     */
    private Branch headBranch;
    private Collection listener;
    private PropertyComputer propertyComputer;
    private boolean autoTrack;
    private boolean keepRemote;
    private EntryKind headRemote;
    private LogOptions logOptions;
    private boolean dryRun;
    private boolean verify;
    private boolean create;
    private boolean localOnly;
    private boolean stopOnError;
    private boolean checkStatus;
    private boolean force;
    private boolean skipLayoutCheck;
    /**
     * Null unless setFilterEnabled(true) was called. One CommitList is then shared by every
     * command mapBranch creates.
     */
    private CommitList filter;
    private boolean failFast;

    /**
     * Returns false without contacting svn when the branch has no commit, has no branch, has a
     * branch whose ref equals the second name, or has no remote. Otherwise it asks svn for info on
     * the branch path at the youngest revision (-1), relative to the remote head URL, and reports
     * whether an entry came back.
     */
    public static boolean isRemotePresent(RepoContext repo, BranchName com, BranchName hash)
            throws RepoException
    {
        BranchSyncState view = repo.openBranchView(com);
        view.countCommits();

        if (view.hasNoCommit())
            return false;

        Branch path = view.getBranch();

        if (path == null)
            return false;

        if (path.toRef().equals(hash))
            return false;

        BranchEntry ref = view.getRemote();

        if (ref == null)
            return false;

        CommitInfo info = repo.openRemote(ref);
        SVNRepository handle = info.getRepository();

        try
        {
            handle.setLocation(ref.getUrlHead().getUrl(), false);

            SVNDirEntry result = handle.info(path.getPath(), -1L);

            return result != null;
        }
        catch (SVNException ex)
        {
            throw RepoException.wrap(ex);
        }
    }

    /**
     * Walks the branch history and returns what the capturing visitor stored,
     * or null if it stored nothing.
     */
    public static ObjectRef findTreeAt(RepoContext repo, BranchName com) throws RepoException
    {
        // An array slot lets the visitor store a result that the caller reads after the walk.
        final ObjectRef[] holder = new ObjectRef[]{null};

        try
        {
            // A CancelException ends the walk early and is not treated as an error here; holder
            // keeps whatever was stored before it.
            visitRevisions(repo, com, new CapturingVisitor(holder));
        } catch (CancelException ex)
        {
            // Ignore.
        }

        return holder[0];
    }

    /**
     * Walks the history of the given branch and feeds each pair of consecutive
     * trees to the visitor.
     *
     * @param t Visitor to report to.
     */
    public static void visitRevisions(RepoContext repo, BranchName com, RevisionVisitor t)
            throws RepoException
    {
        // When the EOL mode needs no property handling, no pair is reported at all.
        if (!ReplayEditor.needsPropertyHandling(repo.getEolMode()))
            return;

        List commits = new ArrayList<>();

        // Build list of commits.
        BranchSyncState view = repo.openBranchView(com);
        CommitCursor it = view.open();

        while (it.hasNext())
        {
            RevCommit x = (RevCommit) it.next();

            commits.add(x);
        }

        // The view's commit is appended after the cursor's commits. With k cursor commits the list
        // has k + 1 entries and k pairs are visited; with an empty cursor, no pair is visited.
        commits.add(view.getCommit());

        // Compare each commit's tree with the tree of the next one.
        for (int i = 0; i < commits.size() - 1; i++)
        {
            RevCommit a = (RevCommit) commits.get(i);
            RevCommit b = (RevCommit) commits.get(i + 1);
            ObjectRef at = ObjectRef.fromNonZero(a.getTree().getId());

            // Commit i+1's tree is passed as the first tree and commit i's tree as the second, and
            // commit i's id tags the change. A null commit i+1 stands for an empty tree.
            pushCommitPair(
                    repo,
                    b == null ? null : ObjectRef.fromNonZero(b.getTree().getId()),
                    at,
                    t,
                    ObjectRef.wrap(a.getId()));
        }
    }

    public BranchPusher(RepoContext repo, FetchOptions context)
    {
        super(repo);

        this.context = context;
        this.branches = new ArrayList<>();
        this.tags = new ArrayList<>();
        this.branchTargets = new HashMap<>();
        this.branchRevisions = new HashMap<>();
        this.filter = null;
    }

    @Override
    protected void execute(ProgressMonitor monitor) throws RepoException
    {
        // Order matters: deriveHeadTracking fills headBranch, which checkDuplicateRemotes and
        // prepareBranches read for HEAD.
        checkHeadConflicts();
        deriveHeadTracking();
        checkDuplicateRemotes();

        pushRefs(monitor);
    }

    private void pushRefs(ProgressMonitor monitor) throws RepoException
    {
        Map failedTags = new HashMap<>();

        collectRefs(monitor, failedTags);
        pushTags(monitor, failedTags);
        // With failFast no aggregate is raised. Otherwise the collected failures are thrown
        // together only when there is at least one.
        if (failFast || failedTags.size() <= 0)
            return;
        reportPushErrors(failedTags);
    }

    private void reportPushErrors(Map failedTags) {
        try {
            // A single failure is rethrown as it is. Two or more build one message: a header line,
            // then one "name : message" line per ref.
            if (failedTags.size() == 1) {
                throw (RepoException)firstValue(failedTags);
            }
            final StringBuilder sb = new StringBuilder();
            sb.append("Unable to push the following references:\n");
            for (Iterator it = failedTags.entrySet().iterator(); it.hasNext();) {
                final Map.Entry entry = (Map.Entry)it.next();
                final BranchName com = (BranchName)entry.getKey();
                final RepoException error = (RepoException)entry.getValue();
                sb.append(com);
                sb.append(" : ");
                sb.append(error.getMessage());
                sb.append('\n');
            }

            throw new RepoException(sb.toString());
        } catch (Throwable undeclared$) {
            $rethrowUnchecked(undeclared$);
        }
    }

    @SuppressWarnings("unchecked")
    private <T extends Throwable> void $rethrowUnchecked(final Throwable undeclared$) throws T {
        throw (T)undeclared$;
    }

    private Object firstValue(Map failedTags) {
        final Iterator iterator = failedTags.values().iterator();
        // Requires a non-empty map; reportPushErrors calls this only when exactly one entry
        // exists.
        Check.check(iterator.hasNext());
        final Object next = iterator.next();
        return next;
    }

    private void collectRefs(ProgressMonitor monitor, Map failedTags) throws RepoException {
        // prepareBranches must run first, because pushBranches and the planner both create
        // commands through mapBranch, which needs a branchTargets entry.
        prepareBranches();
        pushBranches(monitor);
        runPushOperation(monitor, failedTags);
    }

    private void pushTags(ProgressMonitor monitor, Map failedTags) throws RepoException {
        for (Iterator tagRefs = tags.iterator(); tagRefs.hasNext();) {
            final BranchName tagName = (BranchName)tagRefs.next();
            try
            {
                this.pushTag(tagName, monitor);
            }
            catch (final RecoverableException ex) {
                // With failFast the first recoverable failure stops the remaining tags. Otherwise
                // the failure is recorded under the tag name, logged, and the loop moves on.
                if (failFast)
                    throw ex;
                if (failedTags != null)
                    failedTags.put(tagName, ex);
                Check.getLogger().warn("Unable to push tag " + tagName + ": " + ex.getMessage() + "; continuing with other tags (if any)", ex);
            }
        }
    }

    private void pushTag(BranchName com, ProgressMonitor monitor) throws RepoException {
        final BranchSyncState commit = this.repo.openBranchView(com);

        commit.countCommits();

        // The tag needs a tracking remote whose layout defines a wildcard tags spec. Each missing
        // piece aborts with its own message.
        final BranchEntry tracking = commit.requireRemote();
        final Layout layout = tracking.getBranchConfig();
        final Branch tags = layout.getTags();

        if (tags == null) {
            throw new RepoException("Tags are not supported by repository layout of remote " + tracking.getRemoteName());
        }
        if (!tags.hasWildcard()) {
            throw new RepoException("Tags spec " + tags + " is not a wildcard, check layout of remote " + tracking.getRemoteName());
        }

        final Branch resolvedBranch = retargetLayout(com, tags);

        if (resolvedBranch == null) {
            throw new RepoException("Unable to push tag " + com + ": it points to a commit that contradicts the repository layout");
        }

        final ObjectRef tagObject = this.repo.findBlobPeeled(com, false);
        if (tagObject == null) {
            throw new RepoException("Unable to resolve tag " + com);
        }

        final Branch tag = commit.getBranch();
        if (tag == null) {
            throw new RepoException("Unable to push tag " + com + ": it points to no fetched commit");
        }
        // The message comes from the annotated tag when there is one. Otherwise it is a default
        // naming the fetched path and revision.
        final String comment = this.buildTagMessage(com, tagObject, tag.getPath(), commit.getRevision());

        // Registered before mapBranch, which looks the target up in branchTargets.
        this.branchTargets.put(com, new TrackingPair(resolvedBranch, tracking.getRemoteName()));

        final DcommitCommand push = mapBranch(com);

        push.setCustomMessage(comment);
        // Sending is turned off and the branch is marked as changed, overriding the create flag
        // that mapBranch applied.
        push.setSendEnabled(false);
        push.setBranchChanged(true);
        push.execute(monitor);
    }

    private String buildTagMessage(BranchName tagName, ObjectRef tagBlob, String path, long revision) throws RepoException {
        final RevWalk rw = new RevWalk(this.repo.getRepository());
        try {
            String tagMessage = this.readTagMessage(tagName, tagBlob, rw);
            // Example: a null tag message with path tags/v1 at revision 42 gives "Added a tag for
            // /tags/v1:42" followed by a newline.
            return tagMessage != null ? tagMessage : "Added a tag for /" + path + ":" + revision + "\n";
        }
        catch (MissingObjectException e) {
            throw RepoException.wrap(e);
        }
        catch (IOException e2) {
            throw RepoException.wrap(e2);
        }
        finally {
            // The walk is disposed on every exit, including the wrapped failures.
            rw.dispose();
        }
    }

    private String readTagMessage(BranchName tagName, ObjectRef tagBlob, RevWalk rw) throws RepoException, IOException {

        RevObject obj = rw.parseAny(tagBlob.getObjectId());

        // A type-1 object yields null, so the caller uses the generated message. A type-4 object
        // has its body parsed and must be a RevTag. Any other type is rejected.
        if (obj.getType() == 1)
            return null;
        if (obj.getType() == 4) {
            rw.parseBody(obj);
            Check.check(obj instanceof RevTag);
            return ((RevTag)obj).getFullMessage();
        }
        throw new RepoException(tagName + " is neither tag or commit");
    }

    private void prepareBranches() throws RepoException {
        for (Iterator branchIt = this.branches.iterator(); branchIt.hasNext(); ) {
            final BranchName branchName = (BranchName)branchIt.next();

            // HEAD uses the spec and remote from deriveHeadTracking. Any other branch is mapped
            // through its tracked ref and its remote's layout, failing if either cannot be
            // resolved.
            final RemoteConfigs layouts = this.repo.getSvnLayout();
            EntryKind remoteId;
            Branch branch;

            if (!branchName.equals(BranchName.HEAD)) {

                final BranchName inner = this.repo.lookupRef(branchName);
                remoteId = this.repo.getRefInfo(branchName);

                if (remoteId == null) {
                    throw new RepoException("Can't resolve remote for branch " + branchName);
                }

                final Layout layout = layouts.getRequiredRemote(remoteId).getBranchConfig();

                branch = layout.findSpecForPath(inner);

                if (branch == null)
                    throw new RepoException("Bad layout");
            } else {
                branch = this.headBranch;
                remoteId = this.headRemote;
            }
            this.branchTargets.put(branchName, new TrackingPair(branch, remoteId));
        }
    }

    @Override
    protected void prepare()
    {
        // A dry run requires verify. setDryRun(true) sets it, so this holds unless verify was
        // cleared afterwards.
        Check.requireNonNull(context);

        if (dryRun)
            Check.check(verify);
    }

    public DcommitCommand mapBranch(BranchName com)
    {
        // Precondition: branchTargets holds an entry for com, put there by prepareBranches or
        // pushTag.
        TrackingPair val = (TrackingPair) branchTargets.get(com);

        DcommitCommand svn = new DcommitCommand(repo, context);

        // Fields map to setters as coded: create to branchChanged, localOnly to replaceExisting,
        // force to historyFetched, dryRun to checkMerges, verify to pushByTree, checkStatus to
        // writeMetadata, keepRemote to repoLoaded and stopOnError to forceCommit.
        svn.setRemoteUrl(com);
        svn.setAutoCommit(isAutoTrack());
        svn.setPreviousRef(val.target);
        svn.setBranchChanged(create);
        svn.setReplaceExisting(localOnly);
        svn.setSvnRoot(val.remote);
        svn.setIgnoredPaths(listener);
        svn.setListener(handler);
        svn.setHistoryFetched(force);
        svn.setCheckMerges(dryRun);
        svn.setPushByTree(verify);
        svn.setFilter(propertyComputer);
        svn.setWriteMetadata(checkStatus);
        svn.setMode(logOptions);
        svn.setRepoLoaded(isKeepRemote());
        svn.setForceCommit(stopOnError);
        svn.setPendingCommits(filter);
        // This keeps this pusher's force field as configured, so every command takes the same
        // value.
        setForceFlag(force);

        return svn;
    }

    @Override
    public void perform(ProgressMonitor monitor)
            throws RepoException
    {
        super.perform(monitor);
    }

    @Override
    protected void initialize()
    {
        // setForce writes keepRemote and setKeepRemote writes stopOnError. These defaults
        // therefore leave keepRemote false and stopOnError true, alongside autoTrack, failFast and
        // checkStatus true.
        setForce(false);
        setAutoTrack(true);
        setCreateFlag(false);
        setForceFlag(false);
        setDryRun(false);
        setPropertyComputer(PropertyComputer.DEFAULT);
        setFailFast(true);
        setCheckStatus(true);
        setLogOptions(LogOptions.DEFAULT);
        setListeners(null);
        setSkipLayoutCheck(false);
        setKeepRemote(true);
    }

    public void setHandler(SyncCallback handler)
    {
        this.handler = handler;
    }

    public void setAutoTrack(boolean autoTrack)
    {
        this.autoTrack = autoTrack;
    }

    public void setForceFlag(boolean force)
    {
        this.force = force;
    }

    public void setCreateFlag(boolean create)
    {
        this.create = create;
    }

    public void setLocalFlag(boolean localFlag)
    {
        this.localOnly = localFlag;
    }

    public void setVerifyFlag(boolean verify)
    {
        this.verify = verify;
    }

    public void setDryRun(boolean dryRun)
    {
        this.dryRun = dryRun;
        // Enabling a dry run also enables verify, which prepare requires. Disabling it leaves
        // verify as it was.
        if (dryRun)
            setVerifyFlag(dryRun);
    }

    public void setFailFast(boolean failFast)
    {
        this.failFast = failFast;
    }

    public void setPropertyComputer(PropertyComputer pc)
    {
        this.propertyComputer = pc;
    }

    public void setCheckStatus(boolean checkStatus)
    {
        this.checkStatus = checkStatus;
    }

    public void setLogOptions(LogOptions logOptions)
    {
        this.logOptions = logOptions;
    }

    public void setListeners(Collection listener)
    {
        this.listener = listener;
    }

    public void setSkipLayoutCheck(boolean skipLayoutCheck)
    {
        this.skipLayoutCheck = skipLayoutCheck;
    }

    public void setFilterEnabled(boolean z)
    {
        // Each call with true replaces the list with a new, empty one.
        filter = z ? new CommitList() : null;
    }

    /**
     * Adds a tag to the list of tags to push.
     */
    public void addTag(BranchName com)
            throws RepoException
    {
        // Unless layout checks are skipped, the tag must resolve to a commit known to the revision
        // index, so a tag on a purely local commit is rejected here.
        if (!skipLayoutCheck)
        {
            ObjectRef ae;

            ae = repo.resolveBlob(com);

            Object r = repo.getRevisionIndex().loadCommit(ae);

            if (r == null)
                throw new RepoException("Cannot push tag " + com + ": it points to a local commit");
        }

        tags.add(com);
    }

    /**
     * Adds a ref to the push queue, if it is mapped.
     *
     * @param com Name of ref to push.
     */
    public void addBranch(BranchName com)
            throws RepoException
    {
        // Only mapped refs (or HEAD) can be pushed.
        if (!com.equals(BranchName.HEAD) && !repo.isRefMapped(com))
            throw new RepoException("Branch '" + com + "' has not been configured yet.");

        // Duplicates are accepted here. checkDuplicateRemotes later refuses the same branch queued
        // twice, because both entries share one tracking ref.
        branches.add(com);
    }

    /**
     * Sets the revision for a branch to push.
     */
    public void setRevision(BranchName com, int rev)
    {
        // Stored boxed and handed to PushPlanner as is.
        branchRevisions.put(com, rev);
    }

    public void setForce(boolean force)
    {
        this.keepRemote = force;
    }

    public boolean isAutoTrack()
    {
        return autoTrack;
    }

    public boolean isKeepRemote()
    {
        return keepRemote;
    }

    public void setKeepRemote(boolean force)
    {
        this.stopOnError= force;
    }

    private Branch retargetLayout(BranchName tag, Branch spec) {
        // Combines the tags spec with the tag's name through withPath. pushTag treats a null
        // result as a layout conflict.
        return spec.withPath(tag.getTagName());
    }

    /**
     * Handles branches without commits to push: runs the command for them when
     * needed and removes them from the branches list.
     */
    private void pushBranches(ProgressMonitor monitor)
            throws RepoException
    {
        for (Iterator it = branches.iterator(); it.hasNext();)
        {
            BranchName com = (BranchName) it.next();
            BranchSyncState view = repo.openBranchView(com);

            // Branches that have commits are left for PushPlanner.
            if (view.countCommits() > 0)
                continue;

            // With auto-track the command always runs. Otherwise it runs only when the tracked
            // path does not exist in svn.
            if (isAutoTrack() || !remoteBranchExists(com))
            {
                DcommitCommand svn = mapBranch(com);

                svn.setBranchChanged(create);
                svn.perform(monitor);
            }

            // Removed either way, so the planner never receives a branch without commits.
            it.remove();
        }
    }

    private boolean remoteBranchExists(BranchName ref)
            throws RepoException
    {
        EntryKind remoteId = repo.getRefInfo(ref);

        if (remoteId == null)
            throw new RepoException("Unable to push " + ref + ": unable to resolve its remote section");

        BranchEntry remote = repo.getSvnLayout().getRequiredRemote(remoteId);
        CommitInfo info = repo.openRemote(remote);
        String path = trackedPath(ref, remote);

        SVNRepository handle = info.getRepository();

        try
        {
            // Revision -1 asks about the youngest revision; a null or NONE kind counts as absent.
            SVNNodeKind k = handle.checkPath(path, -1L);

            return k != null && k != SVNNodeKind.NONE;
        }
        catch (SVNException ex)
        {
            throw RepoException.wrap(ex);
        }
    }

    private String trackedPath(BranchName branch, BranchEntry remote)
            throws RepoException
    {
        Layout layout = remote.getBranchConfig();
        BranchName trackedRef = repo.lookupRef(branch);
        // The layout spec matching the tracked ref gives the path that remoteBranchExists checks
        // in svn.
        Branch treeBranch = layout.findSpecForPath(trackedRef);

        if (treeBranch == null)
            throw new RepoException("Unable to push " + branch + ": its tracked branch " +
                    trackedRef + " contradicts the layout");

        return treeBranch.getPath();
    }

    private void runPushOperation(ProgressMonitor monitor, Map failedPushes)
            throws RepoException {

        final PushPlanner t = new PushPlanner(repo, this.branches, this.branchRevisions);

        // skipLayoutCheck becomes the planner's dependency-check setting, this instance serves as
        // its BranchMapper, and it shares the failure map with pushTags.
        t.setDependencyCheck(this.skipLayoutCheck);
        t.pushPlanned(this, this.failFast, this.dryRun, monitor, failedPushes);
    }

    private void checkHeadConflicts() throws RepoException
    {
        // Only create or replace mode combined with a queued HEAD is rejected.
        if (!create && !localOnly)
            return;

        if (!branches.contains(BranchName.HEAD))
            return;

        throw new RepoException("Replacing existing commit with HEAD or creating branch from HEAD is not allowed");
    }

    private void deriveHeadTracking() throws RepoException
    {
        if (!branches.contains(BranchName.HEAD))
            return;

        BranchSyncState view = repo.openBranchView(BranchName.HEAD);

        view.countCommits();

        BranchEntry remote = view.getRemote();

        // HEAD must have a fetched commit with a known remote to take its tracking target from.
        if (view.hasNoCommit() || remote == null)
            throw new RepoException("Cannot derive tracking branch for HEAD from the history");

        this.headRemote = remote.getRemoteName();
        this.headBranch = view.getBranch();
    }

    private void checkDuplicateRemotes() throws RepoException
    {
        Map trackingMap = new HashMap<>();
        for (Iterator it = branches.iterator(); it.hasNext();)
        {
            BranchName branchName = (BranchName) it.next();
            BranchName trackingRef;
            // HEAD's tracking ref comes from headBranch, so deriveHeadTracking must already have
            // run.
            if (branchName != BranchName.HEAD)
             { trackingRef = repo.lookupRef(branchName); }
            else trackingRef = headBranch.toRef();
            if (trackingRef == null)
                throw new RepoException("Cannot push branch " + branchName + " that doesn't track any remote branch");
            BranchName mappedBranch = (BranchName) trackingMap.get(trackingRef);
            // Example: local branches a and b both track trunk. b finds a in the map and the whole
            // push is refused.
            if (mappedBranch != null)
                throw new RepoException("Pushing of two local branches " + branchName + " and " + mappedBranch +
                        " that track the same remote branch " + trackingRef + " is not allowed in a single push operation");
            trackingMap.put(trackingRef, branchName);
        }

    }

    private BranchEntry getTrackingRef(BranchName branchName)
            throws RepoException
    {
        BranchEntry remote;
        BranchSyncState view;
        view = repo.openBranchView(branchName);
        view.countCommits();
        // A branch with no fetched commit gives null instead of an error.
        if (view.hasNoCommit())
            return null;
        remote = view.getRemote();
        return remote;
    }

    private static void pushCommitPair(RepoContext repo,
            ObjectRef a,
            ObjectRef b,
            RevisionVisitor t,
            ObjectRef comRef)
            throws RepoException
    {
        // Builds a two-cursor tree walk in which every entry passes the writer rule. The adapter
        // turns walk events into visitor calls tagged with comRef.
        TreeBuilder builder = new TreeBuilder();

        // Cursor order is first tree, then second tree; the visitor adapter listens to the walk. A
        // null ref stands for an empty tree.
        builder.addCursor(a == null ? EditContext.EMPTY : new TreeReplay(repo, a));
        builder.addCursor(b == null ? EditContext.EMPTY : new TreeReplay(repo, b));
        builder.setWriter(MatchRule.ALWAYS);
        builder.setFlags(new RevisionVisitorAdapter(repo, t, comRef));

        try
        {
            builder.build();
        }
        catch (IOException e)
        {
            throw RepoException.wrap(e);
        }
        catch (SVNException e)
        {
            throw RepoException.wrap(e);
        }
    }

    /**
     * Reports a change to the visitor when the rule lists of the two files,
     * filtered for the given format, differ.
     */
    static void compareAndRecord(IgnoreFormat tree, RuleFile oldFile,
            RuleFile newFile,
            RevisionVisitor visitor,
            ObjectRef result)
            throws CancelException
    {
        Check.requireNonNull(visitor);

        // A null file counts as an empty rule list, so adding or deleting a file with patterned
        // entries reports a change.
        List oldList = (oldFile == null) ? Collections.emptyList() : oldFile.getEntries();
        List newList = (newFile == null) ? Collections.emptyList() : newFile.getEntries();

        oldList = filterIgnored(tree, oldList);
        newList = filterIgnored(tree, newList);

        // Example: under GIT_IGNORE, suppose the old file's one extra entry is path-anchored and
        // the other entries match in order. Both filtered lists are then equal and no visit
        // happens.
        if (sameEntries(oldList, newList))
            return;

        visitor.visit(result, tree, oldFile, newFile, oldList, newList);
    }

    /**
     * Compares entries pairwise by pattern.
     */
    private static boolean sameEntries(List oldList, List newList)
    {
        if (oldList.size() != newList.size())
            return false;

        // Order counts: the same patterns in a different order compare as different.
        for (int i = 0, size = oldList.size(); i < size; i++)
        {
            IgnoreRuleBase a = (IgnoreRuleBase) oldList.get(i);
            IgnoreRuleBase b = (IgnoreRuleBase) newList.get(i);

            if (!a.isSamePattern(b))
                return false;
        }

        return true;
    }

    /**
     * Drops entries without a pattern and those excluded for the given format.
     */
    private static List filterIgnored(IgnoreFormat tree, List oldList)
    {
        List result = new ArrayList<>();

        for (Iterator it = oldList.iterator(); it.hasNext();)
        {
            IgnoreRuleBase entry = (IgnoreRuleBase) it.next();
            IgnorePattern p = entry.getPattern();

            // Entries without a pattern are dropped for every format.
            if (p == null)
                continue;

            boolean isIgnored = false;

            switch (tree)
            {
            // For .gitignore, patterns anchored to a path are dropped. For .gitattributes,
            // parent-anchored ones are dropped. Any other format keeps every entry that has a pattern.
            case GIT_IGNORE:
                isIgnored = p.isAnchoredPath();
                break;

            case GIT_ATTRIBUTES:
                isIgnored = p.isParentAnchored();
                break;

            default:
                break;
            }

            if (!isIgnored)
                result.add(entry);
        }

        return result;
    }
}

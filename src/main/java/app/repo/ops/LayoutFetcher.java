/*
 * Fetches the Subversion history of one remote location into the local repository by replaying
 * revisions through a stack of delta editors. execute loads per-repository flags, then fetchRange
 * fixes the target revision (HEAD or a requested one), and fetchFrom works out the start.
 * fetchWithRetry then repeats fetchOnce within a retry budget. fetchOnce reads log entries either
 * one at a time (nextEntry) or in glued batches (applyEntry), as the glue-feature setting decides,
 * and replays each through fetchLog into a FanoutEditor, storing the fetched revision after every
 * step. The setters write into the settings held by fetchRequest, so setSyncContext must run
 * before the setters that write those settings, or their values are lost.
 */
package app.repo.ops;

import app.soldevel.BranchEntry;
import app.soldevel.Check;
import app.soldevel.CommitInfo;
import app.repo.sync.git.core.CommitValidator;
import app.soldevel.GitSvnConfig;
import app.soldevel.Layout;
import app.soldevel.LogEntry;
import app.soldevel.NodeInfo;
import app.soldevel.PathMapEntry;
import app.soldevel.PathUtils;
import app.soldevel.CancelAdapter;
import app.soldevel.RemoteConfigs;
import app.soldevel.RepoContext;
import app.soldevel.RevisionMapper;
import app.soldevel.RevisionResolver;
import app.soldevel.RevisionTarget;
import app.soldevel.StringPair;
import app.repo.sync.git.core.UpdateTarget;
import app.bridge.fetch.FileDumpEditor;
import app.bridge.fetch.CommitPolicy;
import app.bridge.fetch.ConfigurableEditor;
import app.bridge.fetch.DeferredEditor;
import app.bridge.fetch.DeltaEditor;
import app.bridge.fetch.EditDriver;
import app.bridge.fetch.ExceptionMappingEditor;
import app.bridge.fetch.FanoutEditor;
import app.bridge.fetch.FetchEditor;
import app.bridge.fetch.FileSink;
import app.bridge.fetch.RevisionEditor2;
import app.bridge.fetch.PrefixedEditor;
import app.bridge.fetch.RevisionEditor;
import app.bridge.fetch.TraversalFilter;
import app.bridge.fetch.TreeWriter;
import app.bridge.fetch.UrlPrefixEditor;
import app.svn.log.LogIterator;
import app.svn.log.PushableSource;
import app.bridge.svn.core.repo.events.ChangeListener;
import app.author.LogOptions;
import app.errors.ConfigException;
import app.errors.RepoException;
import app.errors.TransientException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.SneakyThrows;

import org.tmatesoft.svn.core.SVNAuthenticationException;
import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNDirEntry;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.SVNLogEntryPath;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.internal.wc.SVNCancellableEditor;
import org.tmatesoft.svn.core.io.ISVNEditor;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.util.SVNDebugLog;

public class LayoutFetcher extends AbstractOperation {

    /**
     * Sentinel for "no revision". A target of NO_REVISION means HEAD, and the same value marks an
     * unset cachedHead, lastRevision and stored fetched revision.
     */
    public static final long NO_REVISION = -1;

    /**
     * Used only when checking out a local branch after an initial fetch, to reset the index.
     */
    private final FetchOptions handler;
    /**
     * Shared with the editors built in fetchOnce; its count is compared against revisionLimit
     * after every log step.
     */
    private final ReceiveStats tracker;
    /**
     * These five flags are read from the repository configuration by loadFlags on each execute and
     * passed unchanged to every editor that fetchOnce builds.
     */
    private boolean ignoreAncestry;
    private boolean ignoreCopies;
    private boolean ignoreMerges;
    private boolean strictLog;
    private boolean stopOnCopy;
    /**
     * Minimal revision recorded for this location, or NO_REVISION until recordStart fills it in
     * and persists it.
     */
    private long lastRevision;
    /**
     * HEAD revision, asked from the server once per instance by resolveHead; -1 means not asked
     * yet.
     */
    private long cachedHead;
    /**
     * fetchOnce returns early once the tracker count exceeds this; Long.MAX_VALUE leaves the fetch
     * unbounded.
     */
    private long revisionLimit = Long.MAX_VALUE;

    public LayoutFetcher(RepoContext options, BranchEntry reference, FetchOptions handler) {
        this(options, reference.getRemoteName(), handler);
    }

    /**
     * startLocation is set to null here and is final, so execute resolves the remote through the
     * layout from location. Retries default to an unlimited budget.
     */
    public LayoutFetcher(RepoContext options, EntryKind location, FetchOptions handlerProvider) {
        super(options);
        handler = handlerProvider;
        this.location = location;
        startLocation = null;
        tracker = new ReceiveStats();
        cachedHead = -1L;
        retryPolicy = RetryBudget.unlimited;
    }

    @Override
    protected void prepare() {
        FetchSettings defaults = fetchRequest.getSettings();
        // A target revision must be NO_REVISION (HEAD) or positive. A target of 5 with a minimal
        // revision of 8 fails the second check, and the minimal revision is not checked at all
        // when the target is HEAD.
        Check.check(defaults.getTargetRevision() == NO_REVISION || defaults.getTargetRevision() > 0);
        Check.check(defaults.getTargetRevision() == NO_REVISION || defaults.getTargetRevision() >= defaults.getTargetMinimalRevision());

        Check.requireNonNull(fetchHooks);
        Check.requireNonNull(handler);
        Check.requireNonNull(reporter);
    }

    @Override
    public void execute(ProgressMonitor monitor) throws RepoException {
        // Flags and lastRevision are loaded before any fetch, because fetchOnce and recordStart
        // read them.
        loadFlags();

        RemoteConfigs locationIndex = repo.getSvnLayout();
        if (startLocation != null) {
            fetchRange(repo.openRemote(startLocation), monitor);
        } else {
            BranchEntry target = locationIndex.getRequiredRemote(location);
            fetchRange(repo.openRemote(target), monitor);
        }
    }

    @Override
    protected void initialize() {
        // The settings object is replaced here, so setLogOptions on the next lines wraps the fresh
        // settings. A null source filter leaves no edit driver for the editors.
        setSyncContext(SyncContext.createDefault());
        setSettings(StepObserver.NONE);
        setReporter(ChangeListener.NONE);
        setLogOptions(LogOptions.DEFAULT);
        setRevisionResolver(RevisionResolver.DEFAULT_RESOLVER);
        setMergeHandler(CommitPolicy.ALWAYS_COMMIT);
        setSourceFilter(null);
        setIgnoreRules(RevisionMapper.DEFAULT);
        setRetryPolicy(RetryBudget.unlimited);
    }

    public void setSyncContext(SyncContext context) {
        fetchRequest = context;
    }

    public void setReporter(ChangeListener listener) {
        reporter = listener;
    }

    public void setSettings(StepObserver observer) {
        fetchHooks = observer;
    }

    public void setProperty(BranchName branchName) {
        // Together with setFilter, this names the local branch and the remote branch that
        // fetchOnce checks out after an initial fetch.
        fetchRequest.getSettings().setLocalBranchToCheckout(branchName);
    }

    public void setFilter(Branch branch) {
        fetchRequest.getSettings().setBranchBindingToCheckout(branch);
    }

    public void setStopOnCopy(boolean value) {
        // Stored as the glue-feature setting, which switches fetchOnce to batched log reading
        // through RevisionEditor and makes fetchBranchIfNeeded reset that editor after each batch.
        fetchRequest.getSettings().setGlueFeature(value);
    }

    public void setIgnoreAncestry(boolean value) {
        // Stored as the send-copy-froms setting; fetchOnce still turns copy-from data off on the
        // first log step and the first batch.
        fetchRequest.getSettings().setSendCopyFroms(value);
    }

    public void setIgnoreCopies(boolean value) {
        // Stored as the use-last-modified-revision setting, which lets the first batch start its
        // log at the revision where the root last changed.
        fetchRequest.getSettings().setUseLastModifiedRevision(value);
    }

    public void setIgnoreMerges(boolean value) {
        // Stored as the parent-searching setting and passed to RevisionEditor or FetchEditor.
        fetchRequest.getSettings().setGitSvnCompatibleParentSearching(value);
    }

    public void setStrictLog(boolean value) {
        // Stored as the skip-UUID-check setting; when set, fetchOnce does not validate the
        // repository UUID.
        fetchRequest.getSettings().setSkipUuidCheck(value);
    }

    public void setIncludeChanges(boolean value) {
        // Stored as the create-empty-directories setting, used only by checkoutBranch after an
        // initial fetch.
        fetchRequest.getSettings().setCreateEmptyDirectories(value);
    }

    public void setPaths(Collection collection) {
        // Stored as the substitute merge parents, which only FetchEditor receives, so the value
        // has no effect in glued mode.
        fetchRequest.getSettings().setSubstituteMergeParents(collection);
    }

    public void setLimit(long revision) {
        // Stored as the target revision; NO_REVISION fetches up to HEAD, and fetchRange rejects a
        // value above HEAD.
        fetchRequest.getSettings().setTargetRevision(revision);
    }

    public void setStartRevision(long revision) {
        // Stored as the target minimal revision; fetchFrom starts one revision below it and
        // persists it for the remote.
        fetchRequest.getSettings().setTargetMinimalRevision(revision);
    }

    public void setEndRevision(long revision) {
        // Stored as the substitute revision, which only FetchEditor receives.
        fetchRequest.getSettings().setSubstituteRevision(revision);
    }

    public void setProgressListener(ProgressListener listener) {
        progressListener = listener;
    }

    public void setLogOptions(LogOptions options) {
        // Keeps the current settings object and builds a new context around it with the given log
        // options.
        fetchRequest = new SyncContext(fetchRequest.getSettings(), options);
    }

    public void setRevisionResolver(RevisionResolver resolver) {
        pathFilter = resolver;
    }

    public void setMergeHandler(CommitPolicy policy) {
        mergeHandler = policy;
    }

    public void setSourceFilter(EditDriver driver) {
        editorProvider = driver;
    }

    public void setIgnoreRules(RevisionMapper mapper) {
        ignoreRules = mapper;
    }

    public void setRetryPolicy(RetryBudget budget) {
        retryPolicy = budget;
    }

    public void setRevisionLimit(long revisionLimit) {
        this.revisionLimit = revisionLimit;
    }

    public void setIncludeRoot(boolean value) {
        // Stored as the optimize-minimal-revision-fetch setting, which lets fetchLog try
        // fetchGluedBranches on the first log step.
        fetchRequest.getSettings().setOptimizeMinimalRevisionFetch(value);
    }

    private void loadFlags() throws RepoException {
        GitSvnConfig config = repo.getSvnState();
        // The configuration is reloaded on every call, so values saved by recordStart or fetchFrom
        // on an earlier run are seen here.
        config.load();
        ignoreAncestry = config.isProcessIgnores();
        ignoreCopies = config.isProcessExternals();
        ignoreMerges = config.isProcessEols();
        strictLog = config.isProcessTags();
        stopOnCopy = config.isProcessOtherProperties();
        lastRevision = config.getMinimalRevision(location);
    }

    private void fetchRange(CommitInfo commit, ProgressMonitor monitor) throws RepoException {

        FetchSettings defaults = fetchRequest.getSettings();
        // A target of NO_REVISION is logged as HEAD.
        Check.getLogger().info("Fetching " + commit.getRemoteName() + " up to revision=" + (defaults.getTargetRevision() == NO_REVISION ? "HEAD" : defaults.getTargetRevision()));

        // HEAD is resolved even when a target revision is given, so that a target past HEAD can be
        // rejected. For example, a target of 120 against a HEAD of 100 throws, while a target of
        // 80 fetches up to 80.
        long head = resolveHead(commit);
        if (defaults.getTargetRevision() == NO_REVISION) {
            fetchFrom(head, monitor, commit);
        } else {
            if (defaults.getTargetRevision() > head) {
                throw new RepoException("Revision r" + defaults.getTargetRevision() + " is not present at " + commit.getUrl());
            }
            fetchFrom(defaults.getTargetRevision(), monitor, commit);
        }
    }

    /**
     * Lazily caches HEAD. A later call returns the first value even if the server has moved on
     * since then.
     */
    private long resolveHead(CommitInfo commit) throws RepoException {
        if (cachedHead == NO_REVISION) {
            cachedHead = commit.getLatestRevision();
        }

        return cachedHead;
    }

    private void fetchFrom(long targetRevision, ProgressMonitor monitor, CommitInfo commit) throws RepoException {
        FetchSettings settings = fetchRequest.getSettings();
        // A remote with nothing fetched reports NO_REVISION, which is treated as 0 so that the
        // range math below stays non-negative.
        long currentRevision = commit.getLastFetchedRevision();
        if (currentRevision == NO_REVISION) {
            currentRevision = 0;
        }
        // For a linked location, the minimal revision is forced to the target, so only the target
        // revision itself is fetched. For other locations, the first minimal revision is recorded
        // instead.
        if (shouldSkip()) {
            settings.setTargetMinimalRevision(targetRevision);
        } else {
            recordStart(commit);
        }
        long minimalRevision;
        if (settings.getTargetMinimalRevision() == NO_REVISION) {
            minimalRevision = 0;
        } else {
            // The start is one below the minimal revision, because fetchOnce begins at
            // fromRevision + 1. For example, a minimal revision of 10 gives 9, and the first log
            // read is r10. The minimal revision is also saved for the remote in the config file.
            minimalRevision = settings.getTargetMinimalRevision() - 1;
            GitSvnConfig propUtil = new GitSvnConfig(repo.getWorkingCopy().getSvngitConfigFile(), repo);
            propUtil.load();
            propUtil.setMinimalRevision(commit.getRemoteName(), settings.getTargetMinimalRevision());
            propUtil.save();
        }
        // The larger of stored progress and minimal start wins. When the minimal start is the
        // larger one, forcedStart is passed as true, so the first step is treated as a fresh
        // start.
        long max = Math.max(currentRevision, minimalRevision);
        // When nothing is left to fetch, the method returns, except for a linked location, which
        // fetches the target even when it is already stored.
        if (max >= targetRevision && !shouldSkip()) {
            return;
        }
        fetchWithRetry(max, targetRevision, monitor, commit, max > currentRevision);
    }

    /**
     * Runs at most once per stored value: the remote's minimum revision is used, falling back to
     * the requested minimal revision, and the result is persisted for the remote.
     */
    private void recordStart(CommitInfo commit) throws RepoException {
        FetchSettings settings = fetchRequest.getSettings();
        if (lastRevision != NO_REVISION) {
            return;
        }
        lastRevision = commit.getMinRevision();
        if (lastRevision == NO_REVISION) {
            lastRevision = settings.getTargetMinimalRevision();
        }
        GitSvnConfig propUtil = new GitSvnConfig(repo.getWorkingCopy().getSvngitConfigFile(), repo);
        propUtil.load();
        propUtil.setMinimalRevision(commit.getRemoteName(), lastRevision);
        propUtil.save();
    }

    @SneakyThrows
    private void fetchWithRetry(long fromRevision, long toRevision, ProgressMonitor monitor, CommitInfo commit, boolean forcedStart) {
        // A null policy falls back to the unlimited budget.
        RetryBudget budget = retryPolicy == null ? RetryBudget.unlimited : retryPolicy;
        // The budget may be a shared instance left spent by an earlier fetch, so each fetch starts
        // with it full.
        budget.reset();
        // One-element arrays act as mutable holders, so RetryAwareMonitor can update the counters
        // and the error flag during an attempt.
        long[] retryTotal = {0L};
        long[] attemptCount = {0L};
        boolean[] sawError = new boolean[1];
        TransientException lastError = null;
        // Read before the first attempt. Once an attempt stores progress, later checks would no
        // longer see an initial fetch, and the checkout in fetchOnce depends on this value.
        initialFetch = commit.getLastFetchedRevision() < 1L;
        // Each pass runs one fetch attempt; a retry continues after the last revision that a
        // failed pass stored.
        while (budget.hasMore()) {
            try {
                sawError[0] = false;
                fetchOnce(fromRevision, toRevision, new RetryAwareMonitor(this, sawError, monitor, retryTotal, attemptCount), commit, forcedStart);
                // Cleared so that a success after earlier failures does not rethrow.
                lastError = null;
                break;
            } catch (TransientException error) {
                lastError = error;
                // For example, with fromRevision 100 and a failure after r130 was stored, the next
                // pass starts from 130 with forcedStart off, because the start is now stored
                // progress.
                long fetched = commit.getLastFetchedRevision();
                boolean advanced = fetched > fromRevision;
                // sawError is set through RetryAwareMonitor during the attempt; when it is set and
                // the stored revision advanced, the budget is refilled instead of spent, so an
                // attempt that got that far before failing does not use up retries.
                if (sawError[0] && advanced) {
                    budget.reset();
                } else {
                    budget.decrement();
                }
                if (advanced) {
                    fromRevision = fetched;
                    forcedStart = false;
                }
                if (budget.hasMore()) {
                    Check.getLogger().warn("Temporary network problems, retrying", error);
                }
                // The attempts counted by the monitor in this pass are added to the running total
                // and the per-pass count restarts at zero.
                retryTotal[0] += attemptCount[0];
                attemptCount[0] = 0L;
            }
        }

        // The loop ends on success or when the budget runs out; in the second case, the last
        // transient error is rethrown.
        if (lastError != null) {
            throw lastError;
        }
    }

    @SneakyThrows
    private void fetchOnce(long fromRevision, long toRevision, ProgressMonitor monitor, CommitInfo commit, boolean forcedStart) throws RepoException {
        // Both bounds must be non-negative; fetchFrom has already mapped NO_REVISION to 0.
        Check.check(toRevision >= 0L);
        Check.check(fromRevision >= 0L);
        boolean startsFromScratch = (commit.getLastFetchedRevision() < 1L);
        FetchSettings profile = fetchRequest.getSettings();
        // The UUID is validated unless the skip-UUID-check setting is on.
        if (!profile.isSkipUuidCheck()) {
            commit.validateUuid();
        }
        BranchEntry branchEntry;
        CommitValidator.validate(commit);
        branchEntry = commit.getRemoteConfig();
        final Layout layout = branchEntry.getBranchConfig();
        // No-op session; it is still closed in the finally block.
        app.git.attributes.RevisionEditor session = app.git.attributes.RevisionEditor.NOOP;
        FanoutEditor fanout = new FanoutEditor(branchEntry.getBranchConfig(), monitor, tracker);
        try {
            ConfigurableEditor editor;
            RevisionEditor revisionEditor;
            FileSink sink;
            String refName = commit.getRelativeUrl();
            // In glued mode, RevisionEditor both collects batched log entries and acts as the file
            // sink. Otherwise, a TreeWriter sink is driven by a FetchEditor that takes one entry
            // at a time. Exactly one of editor and revisionEditor is non-null.
            if (profile.isGlueFeature()) {
                editor = null;
                revisionEditor = new RevisionEditor(repo, commit, profile.isGitSvnCompatibleParentSearching(), ignoreAncestry, ignoreCopies, ignoreMerges, stopOnCopy, strictLog, session, refName, tracker);
                sink = revisionEditor;
            } else {
                sink = new TreeWriter(repo, commit, ignoreAncestry, ignoreCopies, ignoreMerges, stopOnCopy, session);
                revisionEditor = null;
                editor = new FetchEditor(sink, repo, commit, profile.isGitSvnCompatibleParentSearching(), refName, strictLog, tracker);
            }
            sink.setListener(reporter);
            if (!profile.isGlueFeature()) {
                editor.setRevision(profile.getSubstituteRevision());
                editor.setPaths(profile.getSubstituteMergeParents());
            }
            // Filters depend on the flags: copy, replace, add and kind filters are registered only
            // when the matching flags are set. The property, content and existence filters are
            // registered on every fetch.
            if (ignoreAncestry) {
                fanout.shouldSkip(TraversalFilter.copyFilter);
            }
            if (ignoreCopies) {
                fanout.shouldSkip(TraversalFilter.replaceFilter);
            }
            if (ignoreMerges || stopOnCopy) {
                fanout.shouldSkip(TraversalFilter.addFilter);
            }
            fanout.shouldSkip(TraversalFilter.propertyFilter);
            fanout.shouldSkip(TraversalFilter.contentFilter);
            fanout.shouldSkip(TraversalFilter.existenceFilter);
            if (stopOnCopy) {
                fanout.shouldSkip(TraversalFilter.kindFilter);
            }
            RevisionEditor2 throttle = new RevisionEditor2(sink, repo, commit, ignoreAncestry, ignoreCopies, ignoreMerges, stopOnCopy);
            FileDumpEditor changeEditor = new FileDumpEditor(sink, repo, commit, session, monitor, tracker, ignoreAncestry, ignoreCopies, ignoreMerges, stopOnCopy);
            fanout.addBranch(throttle);
            fanout.insertEditor(changeEditor);
            if (profile.isGlueFeature()) {
                fanout.addBranch(revisionEditor);
            } else {
                fanout.addBranch(editor);
            }
            // A linked location starts with the root marked as not opened.
            if (shouldSkip()) {
                fanout.setRootOpened(false);
            } else {
                // a branch bound to the repository root counts as opened once its ref exists
                for (Branch branch : (Collection<Branch>) layout.getAllRefs()) {
                    if ("".equals(branch.getPath())) {
                        if (repo.findBlob(branch.toRef()) != null) {
                            fanout.setRootOpened(true);
                        }
                    }
                }
            }
            long lastRev = fromRevision;
            SVNRepository adaptor = commit.getRepository();
            // The first revision to read, capped at the target. For example, from 100 to 150 gives
            // 101, and from 150 to 150 gives 150.
            long min = Math.min(fromRevision + 1, toRevision);
            boolean headExists = true;
            // If the root does not exist at the first revision, it is looked up at the target
            // instead, and headExists records the fallback. If it is absent at both, the method
            // returns without storing any revision; the finally block still runs.
            SVNDirEntry root = adaptor.info("", min);
            if (root == null) {
                headExists = false;
                root = adaptor.info("", toRevision);
            }
            if (root == null) {
                return;
            }
            boolean firstBatch = startsFromScratch || forcedStart || shouldSkip();
            long logStart;
            // On a fresh first batch with the last-modified setting, the log starts at the root's
            // last changed revision as of min, which is not later than min.
            if (headExists && profile.isUseLastModifiedRevision() && firstBatch) {
                logStart = root.getRevision();
            } else {
                logStart = min;
            }
            PushableSource request = commit.createFetcher(logStart, toRevision, lastRevision, resolveHead(commit), fetchRequest.getOptions());
            // The first log step is treated as a full snapshot when the root had to be found at
            // the target or when this is the first batch.
            boolean skipFirstLog = !headExists || firstBatch;
            CommitRange rangeStatus = null;
            LogIterator entries = request.open();
            while (true) {
                CopyFromLog log;
                monitor.checkCanceled();
                if (profile.isGlueFeature()) {
                    log = applyEntry(entries, revisionEditor, layout, firstBatch, rangeStatus);
                } else {
                    log = nextEntry(entries, editor, layout, firstBatch, rangeStatus);
                }
                if (log == null) {
                    break;
                }
                // The unresolved copy range returned by applyEntry is carried into the next call,
                // so it can grow across batches.
                rangeStatus = log.status;
                // The first step is measured from its own revision; later steps start from the
                // previously fetched revision.
                long startRev = skipFirstLog ? log.revision : lastRev;
                // If an unresolved copy range overlaps (startRev, toRevision], copy-from data is
                // dropped for this step. For example, startRev 10, target 20 and pending [15,15]
                // overlap.
                if (rangeStatus != null && new CommitRange(startRev, RuleMode.EXCLUDING, toRevision, RuleMode.INCLUDING, Long.MAX_VALUE).overlaps(rangeStatus)) {
                    log.sendCopyFrom = false;
                }
                // Copy-from data is sent only when the setting is on and the step is neither the
                // first log step nor part of the first batch.
                log.sendCopyFrom = log.sendCopyFrom && profile.isSendCopyFroms() && !skipFirstLog && !firstBatch;
                if (progressListener != null) {
                    // Progress is reported from the stored minimal revision, or from 0 when none
                    // is stored.
                    long minimal = repo.getSvnState().getMinimalRevision(location);
                    if (minimal == NO_REVISION) {
                        minimal = 0;
                    }
                    progressListener.onProgress(minimal, startRev, toRevision);
                }
                fetchLog(log, commit, layout, fanout, startRev, skipFirstLog, refName, monitor);
                fetchBranchIfNeeded(revisionEditor);
                firstBatch = false;
                skipFirstLog = false;
                lastRev = log.revision;
                // Progress is stored after every step, so a failed attempt can resume from here in
                // fetchWithRetry.
                markRevision(commit, log.revision);
                if (rangeStatus != null) {
                    // For example, pending [15,30] with r20 fetched shrinks to [21,30], while
                    // pending ending at 18 with r20 fetched is cleared.
                    if (rangeStatus.getEndValue() <= log.revision) {
                        rangeStatus = null;
                    } else {
                        // keep only the part of the unresolved range that lies after the fetched revision
                        long start = Math.max(rangeStatus.getStartValue(), log.revision + 1);
                        long end = rangeStatus.getEndValue();
                        CommitRange newRange = new CommitRange(start, RuleMode.INCLUDING, end, RuleMode.INCLUDING, Long.MAX_VALUE);
                        rangeStatus = newRange;
                    }
                }
                monitor.update(Math.max(0, log.revision - fromRevision), Math.max(0, toRevision - fromRevision));
                // Returning here skips the final mark at toRevision and the checkout; the last
                // fetched revision is already stored by the call above.
                if (tracker.getCount() > revisionLimit) {
                    return;
                }
            }
        } catch (SVNException e) {
            throw RepoException.wrap(e);
        } finally {
            // The finally block closes the session and flushes the fanout even on an exception or
            // an early return.
            if (session != null) {
                session.closeEdit();
            }
            if (fanout != null) {
                fanout.flush();
            }
        }
        // Without an explicit binding, the layout's trunk is checked out.
        Branch branch = profile.getBranchBindingToCheckout();
        if (branch == null) {
            branch = layout.getTrunk();
        }
        BranchName localBranch = profile.getLocalBranchToCheckout();
        // The checkout happens only on an initial fetch, with a local branch name set, into a
        // non-bare repository.
        if (initialFetch && branch != null && localBranch != null && !repo.isBare()) {
            checkoutBranch(repo, location, toRevision, localBranch, branch, profile.isCreateEmptyDirectories(), this.handler);
        }
        // Stores the target even when the log ended at an earlier revision.
        markRevision(commit, toRevision);
    }

    protected void markRevision(CommitInfo commit, long revision) throws RepoException {
        // A linked location only ensures the revision is recorded, while any other location stores
        // it directly.
        if (shouldSkip()) {
            commit.ensureFetchedRevision(revision);
        } else {
            commit.storeFetchedRevision(revision);
        }
    }

    /**
     * True when the location is linked in the repository; this is recomputed on every call.
     */
    private boolean shouldSkip() throws RepoException {
        return repo.isLinked(location);
    }

    /**
     * In glued mode, resets the revision editor after each batch. In the other mode,
     * revisionEditor is null and is left untouched.
     */
    private void fetchBranchIfNeeded(RevisionEditor revisionEditor) {
        if (fetchRequest.getSettings().isGlueFeature()) {
            revisionEditor.reset();
        }
    }

    private void fetchLog(CopyFromLog log, CommitInfo commit, Layout layout, DeltaEditor editor, long startRevision, boolean firstLog, String refName, ProgressMonitor monitor) throws RepoException, SVNException {
        try {
            // The glued-branches path is tried only on the first log step of a non-linked location
            // with the optimize setting on, lastRevision above 1 and hasSingleBranch true. When
            // fetchGluedBranches returns false, the normal layout fetch runs.
            if (fetchRequest.getSettings().isOptimizeMinimalRevisionFetch() && lastRevision > 1L && firstLog && !shouldSkip() && hasSingleBranch(layout)
                    && fetchGluedBranches(commit, layout, editor, log.sendCopyFrom, log.tree, log.revision, startRevision, firstLog, refName, monitor)) {
                return;
            }
            fetchLayout(commit, layout, editor, log.sendCopyFrom, log.tree, log.revision, startRevision, firstLog, refName, monitor);
        } catch (RepoException e) {
            // Failures log the entry details before being rethrown unchanged.
            log.logDetails();
            throw e;
        } catch (SVNException e) {
            log.logDetails();
            throw e;
        }
    }

    /**
     * Collects consecutive log entries into one batch, merging their changes into tree. It stops
     * at the first entry that cannot join and pushes that entry back, so the next call starts with
     * it. Returns null only when the iterator is exhausted without any entry inside the layout.
     */
    private CopyFromLog applyEntry(LogIterator logIter, RevisionEditor revisionEditor, Layout layout, boolean firstFetch, CommitRange pending) throws RepoException {
        boolean empty = true;
        boolean sendCopyFrom = true;
        PathMapEntry tree = new PathMapEntry();
        List<LogEntry> glued = new ArrayList<LogEntry>();
        while (logIter.hasNext()) {
            LogEntry entry = (LogEntry) logIter.next();
            Check.getLogger().trace("Processing log entry for r" + entry.getRevision());
            if (entry.isChanged()) {
                Check.getLogger().trace("The log entry has unresolvable copy source");
                // Entries with unresolvable copy sources widen the pending range. For example,
                // [10,12] plus r15 becomes [10,15], while r11 leaves it unchanged.
                if (pending == null) {
                    pending = new CommitRange(entry.getRevision(), RuleMode.INCLUDING, entry.getRevision(), RuleMode.INCLUDING, Long.MAX_VALUE);
                } else if (!pending.contains(entry.getRevision())) {
                    pending = new CommitRange(Math.min(pending.getStartValue(), entry.getRevision()), RuleMode.INCLUDING, Math.max(pending.getEndValue(), entry.getRevision()), RuleMode.INCLUDING,
                            Long.MAX_VALUE);
                }
            }
            // Entries outside the layout are consumed and skipped without ending the batch.
            if (!LayoutMatcher.matches(entry, layout)) {
                Check.getLogger().trace("The log entry doesn't for have changes within layout \"" + layout + "\"");
                continue;
            }
            Check.getLogger().trace("The log entry has changes within layout \"" + layout + "\"");
            empty = false;
            boolean good;
            if (firstFetch) {
                Check.getLogger().trace("\"First\" fetch");
                // On a first fetch, an entry is accepted only while the editor holds no revisions,
                // so a first-fetch batch contains at most one entry.
                good = revisionEditor.getRevisions().length == 0;
            } else {
                Check.getLogger().trace("\"Normal\" fetch");
                good = true;
            }
            if (good) {
                Check.getLogger().trace("Checking that the log entry doesn't change any branch");
                // Once the batch is non-empty, an entry touching any branch root ends the batch.
                good = changesNoBranch(tree, entry, layout);
            }
            if (good) {
                Check.getLogger().trace("Checking that the log entry change is distinguishable");
                good = tree.tryMerge(entry);
            }
            if (!good) {
                Check.getLogger().trace("The log entry is not good, postpone it");
                logIter.push(entry);
                break;
            }
            Check.getLogger().trace("The log entry is good, take it");
            revisionEditor.addLogEntry(entry);
            glued.add(entry);
            // One entry with foreign changes disables copy-from data for the whole batch.
            sendCopyFrom = sendCopyFrom && !hasForeignChanges(entry, layout);
            revisionEditor.setFirstFetch(firstFetch);
            revisionEditor.setEditDriver(editorProvider);
            revisionEditor.setRevisionResolver(pathFilter);
            revisionEditor.setCommitPolicy(mergeHandler);
            revisionEditor.setRevisionMapper(ignoreRules);
        }
        if (empty) {
            return null;
        }
        long[] revisions = revisionEditor.getRevisions();
        StringBuilder builder = new StringBuilder("Glued " + revisions.length + " revisions: ");
        for (int index = 0; index < revisions.length; index++) {
            builder.append(revisions[index]);
            if (index != revisions.length - 1) {
                builder.append(',').append(' ');
            }
        }
        Check.getLogger().debug(builder.toString());
        revisionEditor.setStepObserver(fetchHooks);
        // The batch is reported at the highest revision merged into tree.
        return new CopyFromLog(this, sendCopyFrom, tree.getMaxRevision(), tree, glued, pending);
    }

    /**
     * Returns one entry per call with the editor configured for it, or null when the log is
     * exhausted. The pending range is passed through unchanged, because this mode never widens it.
     */
    private CopyFromLog nextEntry(LogIterator logIter, ConfigurableEditor editor, Layout layout, boolean firstFetch, CommitRange pending) throws RepoException {
        if (logIter.hasNext()) {
            LogEntry entry = (LogEntry) logIter.next();
            editor.setCallback(entry);
            editor.setForce(firstFetch);
            editor.setReportHandler(pathFilter);
            editor.setValidator(mergeHandler);
            editor.setOptions(fetchHooks);
            editor.setFilter(editorProvider);
            editor.setListener(ignoreRules);
            return new CopyFromLog(this, !hasForeignChanges(entry, layout), entry.getRevision(), entry.getContext(), Collections.singletonList(entry), pending);
        }
        return null;
    }

    /**
     * An empty tree accepts any entry; otherwise, any changed path that is a branch root is
     * rejected.
     */
    private boolean changesNoBranch(PathMapEntry tree, LogEntry entry, Layout layout) {
        if (tree.isEmpty()) {
            return true;
        }
        for (String path : (Set<String>) entry.getContext().getPaths()) {
            if (layout.findSpecForRef(path) != null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Order matters: the tree is written to the local branch before HEAD is switched to it,
     * tracking is then recorded, and the index is reset. Empty directories are restored at the
     * fetched revision only when requested.
     */
    static void checkoutBranch(RepoContext context, EntryKind location, long revision, BranchName localBranch, Branch branch, boolean createEmptyDirectories, FetchOptions options) throws RepoException {
        Check.getLogger().info("Checking out " + branch.getPath() + " as " + localBranch + " to the working tree");
        RefUpdateOp.applyTree(context, localBranch, context.resolveBranchAlias(branch.toRef()));
        RefUpdateOp.switchHead(context, localBranch);
        Check.getLogger().info("Setting  " + localBranch + " to track " + branch.getPath());
        context.getSvnState().setTracking(localBranch, location, branch.toRef());
        options.resetIndex(context, new RevisionTarget(localBranch), true);
        if (createEmptyDirectories) {
            EmptyDirectoryTask restorer = new EmptyDirectoryTask(context);
            restorer.setTarget(branch);
            restorer.setRevision(revision);
            restorer.perform(ProgressMonitor.DEFAULT);
        }
    }

    private void fetchLayout(CommitInfo commit, Layout layout, DeltaEditor editor, boolean sendCopyFrom, PathMapEntry tree, long revision, long startRevision, boolean firstLog, String refName, ProgressMonitor monitor) throws ConfigException, SVNException {
        UpdateTarget target = new UpdateTarget();
        // The first log step reports the root at its own revision; later steps report it at
        // startRevision, and buildUpdateTarget then adds per-path entries.
        target.addPath("", firstLog ? revision : startRevision, firstLog, SVNDepth.INFINITY);
        Set<NodeInfo> switches = new HashSet<NodeInfo>();
        Set<NodeInfo> pendingFiles = new HashSet<NodeInfo>();
        if (!firstLog) {
            target = buildUpdateTarget(commit, layout, target, switches, pendingFiles, revision, startRevision, tree);
        }
        // A non-empty relative URL is stripped from editor paths by wrapping the editor.
        updateWorkingCopy(commit, refName.length() == 0 ? editor : new UrlPrefixEditor(editor, refName), sendCopyFrom, pendingFiles, revision, target, monitor);
        // Branches selected for switching were excluded from the update and are filled here
        // afterwards, each from its copy source.
        for (NodeInfo node : switches) {
            switchBranch(commit, editor, target, revision, node.getPath(), node.getCopyFrom(), node.getCopyRev(), monitor);
        }
    }

    /**
     * Returns false when no branch directory can be listed, so fetchLayout runs instead.
     * Otherwise, the first listed branch is fetched in full, and each other branch is switched
     * from a branch fetched before it. The final check requires every branch to have been placed.
     */
    private boolean fetchGluedBranches(CommitInfo commit, Layout layout, DeltaEditor editor, boolean sendCopyFrom, PathMapEntry tree, long revision, long startRevision, boolean firstLog, String refName, ProgressMonitor monitor) throws RepoException, SVNException {
        List<String> branchesToBeGlued = listBranches(commit, layout, revision);
        if (branchesToBeGlued == null || branchesToBeGlued.size() == 0) {
            return false;
        }
        String defaultBranch = branchesToBeGlued.get(0);
        fetchBranch(commit, editor, sendCopyFrom, revision, monitor, defaultBranch);
        Map<String, String> branchMap = new HashMap<String, String>();
        Map<String, Long> startRevs = new HashMap<String, Long>();
        resolveCopySources(commit, branchesToBeGlued, revision, branchMap, startRevs);
        Set<String> copiedBranches = new HashSet<String>();
        copiedBranches.add(defaultBranch);
        UpdateTarget entries = new UpdateTarget();
        for (int i = 1; i < branchesToBeGlued.size(); i++) {
            StringPair pair = pickNextBranch(defaultBranch, branchesToBeGlued, copiedBranches, branchMap, startRevs);
            if (pair == null) {
                break;
            }
            switchBranch(commit, editor, entries, revision, pair.getFirst(), pair.getSecond(), revision, monitor);
            copiedBranches.add(pair.getFirst());
        }
        Check.requireEqualInts(copiedBranches.size(), branchesToBeGlued.size());
        return true;
    }

    /**
     * Finds an unplaced branch with a known copy source and revision, and pairs it with an already
     * placed branch from startRevs. With sameSourceOnly, both must share the copy source; with
     * minimizeRevsDiff, the closest copy revision wins. For example, B and C both copied from
     * trunk at r100 and r105: once B is placed, C pairs with B at a difference of 5.
     */
    private StringPair findBestPair(List<String> branchesToBeGlued, Set<String> copiedBranches, Map<String, String> branchMap, Map<String, Long> startRevs, boolean sameSourceOnly, boolean minimizeRevsDiff) {
        String bestBranch = null;
        String bestSource = null;
        long bestRevDiff = Long.MAX_VALUE;
        for (String branch : branchesToBeGlued) {
            if (copiedBranches.contains(branch)) {
                continue;
            }
            String copySource = branchMap.get(branch);
            Long rev = startRevs.get(branch);
            if (copySource == null || rev == null) {
                continue;
            }
            for (Map.Entry<String, Long> entry : startRevs.entrySet()) {
                String oldBranch = entry.getKey();
                Long oldStartRev = entry.getValue();
                if (sameSourceOnly) {
                    String oldSource = branchMap.get(oldBranch);
                    if (oldSource == null || !oldSource.equals(copySource)) {
                        continue;
                    }
                }
                if (!copiedBranches.contains(oldBranch)) {
                    continue;
                }
                // A placed branch with no recorded revision gets the largest difference.
                long diff = oldStartRev == null ? Long.MAX_VALUE : Math.abs(rev.intValue() - oldStartRev.intValue());
                if (!minimizeRevsDiff || diff < bestRevDiff) {
                    bestBranch = branch;
                    bestSource = oldBranch;
                    bestRevDiff = diff;
                }
            }
            // Without revision minimizing, a branch whose own copy source is already placed is
            // paired with that source directly.
            if (!minimizeRevsDiff && copiedBranches.contains(copySource)) {
                return new StringPair(branch, copySource);
            }
        }
        if (bestBranch != null) {
            return new StringPair(bestBranch, bestSource);
        }
        return null;
    }

    /**
     * Tries the strictest match first: same source with closest revision, then same source with
     * any revision, then closest revision from any source. As a last resort, the first unplaced
     * branch is paired with the default branch.
     */
    private StringPair pickNextBranch(String defaultBranch, List<String> branchesToBeGlued, Set<String> copiedBranches, Map<String, String> branchMap, Map<String, Long> startRevs) {
        StringPair next = findBestPair(branchesToBeGlued, copiedBranches, branchMap, startRevs, true, true);
        if (next != null) {
            return next;
        }
        next = findBestPair(branchesToBeGlued, copiedBranches, branchMap, startRevs, true, false);
        if (next != null) {
            return next;
        }
        next = findBestPair(branchesToBeGlued, copiedBranches, branchMap, startRevs, false, true);
        if (next != null) {
            return next;
        }
        for (String branch : branchesToBeGlued) {
            if (copiedBranches.contains(branch)) {
                continue;
            }
            return new StringPair(branch, defaultBranch);
        }
        return null;
    }

    private void resolveCopySources(CommitInfo commit, List<String> branches, long revision, Map<String, String> branchMap, Map<String, Long> startRevs) throws RepoException, SVNException {
        String repoPath = commit.getRelativeUrl();
        Set<String> invalidBranches = new HashSet<String>();
        SVNRepository adaptor = commit.getRepository();
        for (String branch : branches) {
            List<SVNLogEntry> entries = new ArrayList<SVNLogEntry>();
            try {
                // Asks for at most one log entry from r1 up to revision with changed paths and
                // strict node history, so the branch's earliest entry, where it was created or
                // copied, is read.
                adaptor.log(new String[]{branch}, 1, revision, true, true, 1, new LogCollector(this, entries));
            } catch (SVNAuthenticationException authenticationException) {
                Check.getLogger().info("Branch \"" + branch + "\" is not available, skip it");
                invalidBranches.add(branch);
            }
            if (entries.size() == 0) {
                continue;
            }
            SVNLogEntry firstRecord = entries.get(0);
            Map changedPaths = firstRecord.getChangedPaths();
            // Branches whose first entry has no copy source for the branch path, or whose source
            // lies outside repoPath, get no map entries.
            SVNLogEntryPath branchPath = (SVNLogEntryPath) changedPaths.get("/" + PathUtils.joinPath(repoPath, branch));
            if (branchPath == null) {
                continue;
            }
            String copyPath = branchPath.getCopyPath();
            if (copyPath == null) {
                continue;
            }
            String prefix = "/";
            // The copy path starts with "/", which is removed before comparing it with repoPath.
            copyPath = copyPath.substring(prefix.length());
            if (!PathUtils.isPathPrefix(copyPath, repoPath, true)) {
                continue;
            }
            String dir = PathUtils.relativize(repoPath, copyPath);
            // The copy revision and source directory are recorded relative to repoPath.
            startRevs.put(branch, branchPath.getCopyRevision());
            branchMap.put(branch, dir);
        }
        if (invalidBranches.size() <= 0) {
            return;
        }
        for (String branch : invalidBranches) {
            branches.remove(branch);
            branchMap.remove(branch);
            startRevs.remove(branch);
        }

        // copies from unavailable branches are redirected to the default branch, or to the first available one
        Branch b = commit.getRemoteConfig().getBranchConfig().getTrunk();
        // The trunk is used only if it is still among the available branches; otherwise, the first
        // remaining branch is used.
        String defaultBranch = b == null ? null : b.getPath();
        if (defaultBranch != null && !branches.contains(defaultBranch)) {
            defaultBranch = null;
        }
        if (defaultBranch == null) {
            defaultBranch = branches.get(0);
        }
        for (Map.Entry<String, String> entry : branchMap.entrySet()) {
            if (invalidBranches.contains(entry.getValue())) {
                entry.setValue(defaultBranch);
            }
        }
    }

    /**
     * Reports each path PathUtils.segmentRange yields for the branch at revision, then the branch
     * itself, and runs one update into the editor with no pending nodes.
     */
    private void fetchBranch(CommitInfo commit, DeltaEditor editor, boolean sendCopyFrom, long revision, ProgressMonitor monitor, String branch) throws SVNException {
        UpdateTarget target = new UpdateTarget();
        for (String dir : (Iterable<String>) PathUtils.segmentRange(branch, 0, false)) {
            target.addPath(dir, revision);
        }
        target.addPath(branch);
        updateWorkingCopy(commit, editor, sendCopyFrom, Collections.<NodeInfo>emptySet(), revision, target, monitor);
    }

    private void updateWorkingCopy(CommitInfo commit, DeltaEditor delta, boolean sendCopyFrom, Set pendingNodes, long revision, UpdateTarget target, ProgressMonitor monitor) throws SVNException {
        target.setLogger(Check.getLogger());
        // Pending nodes are registered on the deferred editor before the update, so their edits
        // can be resolved while the delta is applied.
        DeferredEditor editor = new DeferredEditor(delta);
        for (NodeInfo node : (Set<NodeInfo>) pendingNodes) {
            editor.addPendingEdit(node);
        }
        ISVNEditor consumer = SVNCancellableEditor.newInstance(new ExceptionMappingEditor(editor), new CancelAdapter(monitor), SVNDebugLog.getDefaultLog());
        SVNRepository adaptor = commit.getRepository();
        // The UpdateTarget serves as the reporter describing the local state, and the cancellable
        // wrapper lets the monitor stop the update.
        adaptor.update(revision, null, SVNDepth.INFINITY, sendCopyFrom, target, consumer);
    }

    /**
     * Turns the merged changes into report entries. Changed paths inside a branch are reported as
     * directories, deletions or replacements. Branch roots copied from another branch directory
     * are excluded and queued in switches. Undecided, unmodified roots go to pendingNodes. A
     * branch bound to the repository root stops the loop, because the root entry already covers
     * everything.
     */
    private UpdateTarget buildUpdateTarget(CommitInfo commit, Layout layout, UpdateTarget target, Set switches, Set pendingNodes, long revision, long startRevision, PathMapEntry tree) {
        Set<String> paths = tree.getPaths();
        for (String path : paths) {
            Branch b = layout.findSpecForRef(path);
            if (b == null) {
                for (Branch branch : (Collection<Branch>) layout.getAllRefs()) {
                    if (!PathUtils.isPathPrefix(branch.getPath(), path, true))
                        continue;
                    NodeInfo node = tree.getRange(path);
                    // Paths only modified in place are left to the root report.
                    if (node.isModified())
                        continue;
                    if (node.isDirectory() || node.isDeleted()) {
                        target.addPath(path);
                    } else if (node.isReplaced()) {
                        target.addPath(path, startRevision);
                    }
                }
                continue;
            }
            String relpath = b.getPath();
            if (relpath.length() == 0) {
                break;
            }
            NodeInfo node = tree.getRange(relpath);
            boolean skip = false;
            for (String dir : (Iterable<String>) PathUtils.segmentRange(relpath, 0, false)) {
                NodeInfo parent = tree.getRange(dir);
                // A parent that was added or deleted as a directory already covers the branch, so
                // the branch gets no entries of its own.
                if (parent != null && !parent.isModified() && (parent.isDirectory() || parent.isDeleted())) {
                    skip = true;
                    break;
                }
                target.addPath(dir, revision);
            }
            if (skip) {
                continue;
            }
            // A branch root modified in place (its properties) is reported at startRevision, so
            // that the update sends its changes on the branch's previous tree.
            if (node == null || !node.isUndecided() || node.isModified()) {
                if (node == null || !node.isDirectory()) {
                    target.addPath(relpath, startRevision);
                    continue;
                }
                // A branch is switched only if its copy source is itself a branch in the layout
                // and is a directory at the copy revision; any other directory is reported with a
                // plain entry.
                boolean dir = node.hasCopyFrom();
                if (dir) {
                    dir = layout.findSpecForRef(node.getCopyFrom()) != null;
                }
                if (dir) {
                    dir = checkDirectory(commit, node.getCopyFrom(), node.getCopyRev());
                }
                if (dir) {
                    target.addPath(relpath, revision, false, SVNDepth.EXCLUDE);
                    switches.add(node);
                    continue;
                } else {
                    target.addPath(relpath);
                    continue;
                }
            } else {
                pendingNodes.add(node);
            }
        }
        return target;
    }

    /**
     * Failures are logged and treated as "not a directory", so the branch falls back to a plain
     * update instead of a switch.
     */
    private boolean checkDirectory(CommitInfo commit, String url, long revision) {
        try {
            SVNRepository adaptor = commit.getRepository();
            SVNNodeKind nodeKind = adaptor.checkPath(url, revision);
            return nodeKind == SVNNodeKind.DIR;
        } catch (SVNException e) {
            Check.getLogger().warn("Unable to check whether " + url + " is a file or directory: " + e.getMessage(), e);
        }
        return false;
    }

    private void switchBranch(CommitInfo commit, DeltaEditor delta, UpdateTarget target, long revision, String path, String copyFrom, long copyRevision, ProgressMonitor monitor) throws ConfigException, SVNException {
        Check.requireNonNull((Object) copyFrom);
        // The target is reused: it is cleared and the root is reported at the copy revision, so
        // the switch sends only the differences from the copy source.
        target.clear();
        target.addPath("", copyRevision, false, SVNDepth.INFINITY);

        DeferredEditor deferredEditor = new DeferredEditor(delta);
        PrefixedEditor editor = new PrefixedEditor(deferredEditor, path);
        ISVNEditor consumer = SVNCancellableEditor.newInstance(new ExceptionMappingEditor(editor), new CancelAdapter(monitor), SVNDebugLog.getDefaultLog());
        // The branch path is registered as a pending directory copied from copyFrom at
        // copyRevision before the update starts.
        deferredEditor.registerPending(path, false, true, copyFrom, copyRevision);

        SvnUrl url = commit.getUrl().appendPath(path, false);
        SVNRepository adaptor = commit.getRepositoryForPath(copyFrom, true);
        target.setLogger(Check.getLogger());
        Check.getLogger().debug("Switch from " + adaptor.getLocation() + " to " + url);
        // The session opened at the copy source is switched to the branch URL, with edits rooted
        // under path by the prefixing editor.
        adaptor.update(url.getUrl(), revision, null, SVNDepth.INFINITY, target, consumer);
    }

    /**
     * True for an entry with an unresolvable copy source, or for any copy whose source is not a
     * branch in the layout or whose target is not a branch path in the layout.
     */
    private boolean hasForeignChanges(LogEntry entry, Layout layout) {
        if (entry.isChanged()) {
            return true;
        }

        PathMapEntry changes = entry.getContext();
        for (String key : (Set<String>) changes.getPaths()) {
            NodeInfo node = changes.getRange(key);
            String copyFromUrl = node.getCopyFrom();
            if (copyFromUrl == null) {
                continue;
            }

            if (layout.findSpecForRef(copyFromUrl) == null) {
                return true;
            }

            if (layout.findSpecForBranchPath(node.getPath()) == null) {
                return true;
            }
        }

        return false;
    }

    private List listBranches(CommitInfo commit, Layout layout, long revision) throws SVNException {
        List<String> branches = new ArrayList<String>();

        for (Branch branch : (Collection<Branch>) layout.getAllRefs()) {
            if (!branch.hasWildcard()) {
                String branchPath = branch.getPath();
                if (isDirectory(commit, branchPath, revision)) {
                    branches.add(branchPath);
                }
                continue;
            }

            String branchPath = branch.getPath();
            if (!branchPath.endsWith("/*")) {
                return null;
            }

            branchPath = branchPath.substring(0, branchPath.length() - "/*".length());
            if (branchPath.contains("*")) {
                return null;
            }

            if (!isDirectory(commit, branchPath, revision)) {
                continue;
            }

            branches.addAll(listChildDirs(commit, branchPath, revision));
        }

        return branches;
    }

    private boolean isDirectory(CommitInfo commit, String branchPath, long revision) throws SVNException {
        SVNRepository adaptor = commit.getRepository();
        return adaptor.checkPath(branchPath, revision) == SVNNodeKind.DIR;
    }

    /**
     * Returns the child directories of location joined onto it; a null listing yields an empty
     * list.
     */
    private List listChildDirs(CommitInfo commit, String location, long revision) throws SVNException {
        List<String> children = new ArrayList<String>();
        SVNRepository adaptor = commit.getRepository();
        Collection entries = adaptor.getDir(location, revision, null, (Collection) null);
        if (entries != null) {
            for (Iterator en = entries.iterator(); en.hasNext(); ) {
                SVNDirEntry entry = (SVNDirEntry) en.next();
                if (entry.getKind() == SVNNodeKind.DIR) {
                    children.add(PathUtils.joinPath(location, entry.getRelativePath()));
                }
            }
        }

        return children;
    }

    /**
     * Returns true unless the layout has exactly one ref, and that ref has no wildcard.
     */
    private boolean hasSingleBranch(Layout layout) {
        Collection<Branch> branches = layout.getAllRefs();
        if (branches.size() != 1) {
            return true;
        }

        Branch b = branches.iterator().next();
        if (b.hasWildcard()) {
            return true;
        }

        return false;
    }

    private final EntryKind location;
    /**
     * Set to null in the constructor and never reassigned.
     */
    private final BranchEntry startLocation;

    private SyncContext fetchRequest;
    private StepObserver fetchHooks;
    private ChangeListener reporter;
    private ProgressListener progressListener;
    private RevisionResolver pathFilter;
    private CommitPolicy mergeHandler;
    private EditDriver editorProvider;
    private RevisionMapper ignoreRules;
    private RetryBudget retryPolicy;
    /**
     * Set by fetchWithRetry before the first attempt and read by fetchOnce to decide on the
     * checkout.
     */
    private boolean initialFetch;
}

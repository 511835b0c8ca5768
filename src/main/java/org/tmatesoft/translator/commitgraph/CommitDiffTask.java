/*
 * Drives one pass that turns a commit graph into commit tasks and writes them. Callers fill the
 * collaborators through setters, then execute builds a commit loader, a task chain from
 * BranchContext, a CommitProcessor writer, a DiffBuilder and a DiffResolver, all sharing the same
 * loader. DiffBuilder walks the graph once to produce a GraphQuery. The loop then asks the task
 * chain for the next CommitTask, hands it to the writer, and re-resolves the query so later rounds
 * see commits written by earlier ones. The handler lists built here go to the walk as filters and
 * to the chain as rule sets.
 */
package org.tmatesoft.translator.commitgraph;

import app.author.LogOptions;
import app.soldevel.Check;
import app.soldevel.CommitInfo;
import app.soldevel.RepoContext;
import app.soldevel.RevisionResolver;
import app.repo.ops.AbstractOperation;
import app.repo.ops.ChangeKind;
import app.repo.ops.EntryKind;
import app.repo.ops.ProgressMonitor;
import app.errors.RepoException;
import org.tmatesoft.translator.auth.AuthenticationProvider;
import org.tmatesoft.translator.change.BranchContext;
import org.tmatesoft.translator.change.MergeInfoLoader;
import org.tmatesoft.translator.change.SvnCommitBuilder;
import org.tmatesoft.translator.command2.CommitProcessor;
import org.tmatesoft.translator.command2.CommitTask;
import org.tmatesoft.translator.core.filters.CommitFilterFactoryImpl;
import org.tmatesoft.translator.core.listeners.AggregateScorer;
import org.tmatesoft.translator.core.listeners.BranchScorer;
import org.tmatesoft.translator.core.listeners.ConditionScorer;
import org.tmatesoft.translator.core.listeners.ReturnScorer;
import org.tmatesoft.translator.core.listeners.SingleArgScorer;
import org.tmatesoft.translator.core.listeners.WeightScorer;
import org.tmatesoft.translator.core.rules.BranchNameCheck;
import org.tmatesoft.translator.core.rules.NotExcludedRule;
import org.tmatesoft.translator.suggest.AuthorHintProvider;
import org.tmatesoft.translator.suggest.BranchHintProvider;
import org.tmatesoft.translator.suggest.DateHintProvider;
import org.tmatesoft.translator.suggest.MergeMessageProcessor;
import org.tmatesoft.translator.suggest.ScoreHistoryHint;
import org.tmatesoft.translator.sync.CommitOptions;
import org.tmatesoft.translator.sync.RepositoryContext;
import org.tmatesoft.translator.logging.ErrorLog;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class CommitDiffTask extends AbstractOperation {

    /**
     * Progress message emitted once per traversal by DiffBuilder.collectChanges, which passes the
     * number of traversed commits as its argument.
     */
    public static final ChangeKind BUILT_DIFF_MESSAGE = new DiffMessage("Built commit diff for {0}");

    // Fields
    private RefSnapshot snapshot;
    /**
     * Loads the source snapshot; DiffBuilder and DiffResolver both call it, so the source side is
     * reloaded on every resolve round.
     */
    private GraphLoader snapshotSource;
    private LogOptions refSource;

    private RevisionResolver resolver;
    private RepositoryContext refSpec;
    private AuthenticationProvider cacheHandle;

    /**
     * Defaults to true; like skipMerges below, it is only forwarded to CommitProcessor.
     */
    private boolean includeBranches = true;
    private boolean skipMerges = false;

    private CommitOptions tracker;
    /**
     * Raw list passed unchanged to CommitProcessor; it stays null if setStages is never called.
     */
    private List stages;


    // Constructors
    public CommitDiffTask(RepoContext repo) {
        super(repo);
    }

    // Public methods
    public RefSnapshot getSnapshot() {
        return snapshot;
    }

    public void setSnapshot(RefSnapshot snapshot) {
        this.snapshot = snapshot;
    }

    public GraphLoader getSnapshotSource() {
        return snapshotSource;
    }

    public void setSnapshotSource(GraphLoader snapshotSource) {
        this.snapshotSource = snapshotSource;
    }

    public LogOptions getRefSource() {
        return refSource;
    }

    public void setRefSource(LogOptions refSource) {
        this.refSource = refSource;
    }

    public void setResolver(RevisionResolver resolver) {
        this.resolver = resolver;
    }

    public RepositoryContext getRefSpec() {
        return refSpec;
    }

    public void setRefSpec(RepositoryContext refSpec) {
        this.refSpec = refSpec;
    }

    public AuthenticationProvider getCacheHandle() {
        return cacheHandle;
    }

    public void setCacheHandle(AuthenticationProvider cacheHandle) {
        this.cacheHandle = cacheHandle;
    }

    public boolean isIncludeBranches() {
        return includeBranches;
    }

    public void setIncludeBranches(boolean includeBranches) {
        this.includeBranches = includeBranches;
    }

    public boolean isSkipMerges() {
        return skipMerges;
    }

    public void setSkipMerges(boolean skipMerges) {
        this.skipMerges = skipMerges;
    }

    public CommitOptions getTracker() {
        return tracker;
    }

    public void setTracker(CommitOptions tracker) {
        this.tracker = tracker;
    }

    public void setStages(List stages) {
        this.stages = stages;
    }

    /**
     * Checks four collaborators only; refSpec, cacheHandle, tracker and stages are not checked
     * here and may reach the builders as null.
     */
    @Override
    protected void prepare() {
        Check.requireNonNull(snapshot);
        Check.requireNonNull(snapshotSource);

        Check.requireNonNull(refSource);
        Check.requireNonNull(resolver);
    }

    @Override
    protected void execute(ProgressMonitor monitor) throws RepoException {
        // A null monitor is replaced with the default, so the cancel checks and progress reports
        // below need no null test of their own.
        monitor = monitor == null ? ProgressMonitor.DEFAULT : monitor;

        // The same loader instance feeds the task chain, the walk and the resolver, so all of them
        // read pushed-commit info through one source.
        CommitLoader loader = createLoader();
        SvnCommitBuilder commits = createCommitTaskChain(loader);
        CommitProcessor writer = createDiffWriter(monitor);
        DiffBuilder diffBuilder = createWalk(loader);
        DiffResolver resolver = createRefresher(loader);

        ErrorLog.getInstance().logInfo("Started commit graph traversal.");
        // The single full graph traversal; its GraphQuery is the starting state for the loop.
        GraphQuery query = diffBuilder.buildDiff(monitor);
        ErrorLog.getInstance().logInfo("Completed commit graph traversal.");

        // Each round processes one task and then rebuilds the query; the loop ends once the task
        // chain reports no pending commits for the current query.
        while (commits.hasPendingCommits(query)) {

            // Cancellation is checked once per task, so a cancel takes effect between tasks, not
            // in the middle of one.
            monitor.checkCanceled();
            CommitTask task = commits.nextCommit(query);
            // hasPendingCommits just returned true, so a null task breaks the chain's own
            // contract; it is raised as an internal error instead of being skipped.
            if (task == null) {
                throw new InternalError("Commit task may not be null here, but it is");
            }
            Check.getLogger().log("Commit task: " + task.describeBriefly());
            writer.process(task);

            // Reloads the source snapshot and re-resolves pending nodes, so commits written by the
            // writer count as pushed in the next round.
            query = resolver.resolve(query);
        }
    }

    /**
     * Handlers given to DiffBuilder as filters; MarkFilter attaches them to each commit once
     * during the walk. All five read the refSpec context, and AuthorHintProvider also gets
     * refSource.
     */
    private List createRefHandlers() {
        return Arrays.asList(
            new ScoreHistoryHint(getRefSpec())
            , new MergeMessageProcessor(getRefSpec())
            , new BranchHintProvider(getRefSpec())
            , new AuthorHintProvider(this.refSource, getRefSpec())
            , new DateHintProvider(getRefSpec())
        );
    }

    private List createFileHandlers() {
        return Arrays.asList(
            new CommitFilterFactoryImpl()
        );
    }

    /**
     * Commit handlers for BranchContext; three of the five take the refSpec context.
     */
    private List createCommitHandlers() {
        return Arrays.asList(
            new ConditionScorer()
            , new ReturnScorer(getRefSpec())
            , new AggregateScorer()
            , new WeightScorer(getRefSpec())
            , new BranchScorer(getRefSpec())
        );
    }

    private List createChangeHandlers() {
        return Collections.singletonList(
            new SingleArgScorer()
        );
    }

    private DiffBuilder createWalk(CommitLoader loader) {
        return new DiffBuilder(repo, loader, createRefHandlers(), getSnapshot(), getSnapshotSource());
    }

    private DiffResolver createRefresher(CommitLoader loader) {
        return new DiffResolver(repo, loader, getSnapshotSource());
    }

    private CommitLoader createLoader() {
        return new PushedNodeFactory(repo);
    }

    /**
     * Opens the remote commit info and hands every configured option, including the monitor, to
     * the processor; called once per execute.
     */
    private CommitProcessor createDiffWriter(ProgressMonitor monitor) throws RepoException {
        return new CommitProcessor(repo, loadCommitInfo(repo), refSource, refSpec, resolver, includeBranches, skipMerges, getCacheHandle(), getTracker(), stages, monitor);
    }

    private List createSubtreeHandlers() {
        return Arrays.asList(
            new NotExcludedRule()
            , new BranchNameCheck()
        );
    }

    /**
     * Assembles the task chain from a CommitInfoLoader over the repo, the shared loader, refSource
     * as repository rules, a merge-info loader over the opened remote, the four handler lists, the
     * refSpec context and the cache handle.
     */
    private SvnCommitBuilder createCommitTaskChain(CommitLoader loader) throws RepoException {
        CommitInfoLoader pushLoader = new CommitInfoLoader(repo);

        LogOptions fileRules = getRefSource();
        MergeInfoLoader svnLoader = new MergeInfoLoader(loadCommitInfo(repo), getCacheHandle());
        List fileHandlers = createFileHandlers();
        List commitHandlers = createCommitHandlers();
        List changelistHandlers = createChangeHandlers();
        List subtreeHandlers = createSubtreeHandlers();

        BranchContext branchContext = new BranchContext();
        branchContext.setMapping(pushLoader);
        branchContext.setLocation(loader);
        branchContext.setRepository(fileRules);
        branchContext.setMergeInfoLoader(svnLoader);
        // The lists go to setters whose names differ from the handler names: file handlers to
        // setCommits, commit handlers to setBranches, change handlers to setTags and subtree
        // handlers to setShelves.
        branchContext.setCommits(fileHandlers);
        branchContext.setBranches(commitHandlers);
        branchContext.setTags(changelistHandlers);
        branchContext.setShelves(subtreeHandlers);
        branchContext.setRevisionFinder(getRefSpec());
        branchContext.setCatalog(getCacheHandle());
        return branchContext.open();
    }

    /**
     * Opens the remote configured for the default entry kind in the repository's svn layout; the
     * writer and the merge-info loader each get the result of a separate call.
     */
    private static CommitInfo loadCommitInfo(RepoContext repo) throws RepoException {
        return repo.openRemote(repo.getSvnLayout().getRemote(EntryKind.DEFAULT));
    }

}

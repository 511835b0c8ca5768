/*
 * Commits the difference between two stored trees (fromLocation and toLocation) to a Subversion
 * repository through an SVNKit commit editor, either editing the target directory in place,
 * copying it, replacing it or deleting it. execute runs whole passes under a RetryBudget. Each
 * pass opens a session and opens or adds every directory down to the target. For plain and copy
 * commits it then walks both trees with rename awareness to emit file edits through a chain of
 * wrapping editors, closes every opened directory and the edit, and finally may rewrite svn:author
 * and svn:date on the new revision. State shared across steps includes the cached head revision,
 * the root-relative path used in multi-revision mode and the resulting commit info. Setters must
 * run before execute, and prepare rejects missing required fields.
 */
package app.repo.ops;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import app.soldevel.BranchResolver;
import app.soldevel.Check;
import app.soldevel.CommitInfo;
import app.soldevel.SvnDeltaEditor;
import app.repo.core.EditorHandler;
import app.soldevel.GitSvnConfig;
import app.soldevel.NodeInfo;
import app.soldevel.PathUtils;
import app.soldevel.RepoContext;
import app.bridge.fetch.DeltaEditor;
import app.bridge.fetch.LoggingEditor;
import app.bridge.fetch.PrefixedEditor;
import app.bridge.fetch.DeferredEditor;
import app.bridge.fetch.TraversalFilter;
import app.git.attributes.ConflictHandler;
import app.git.attributes.ContentHandler;
import app.git.attributes.EolPropertyHandler;
import app.git.attributes.ExecutableHandler;
import app.git.attributes.ExternalsHandler;
import app.git.attributes.IgnoreHandler;
import app.git.attributes.NodeBinding;
import app.git.attributes.RevisionEditor;
import app.git.attributes.SymlinkPropertyHandler;
import app.repo.tree.EditContext;
import app.repo.tree.EmptyCommitFactory;
import app.repo.tree.ReplayEditor;
import app.repo.tree.ReplayWrapper;
import app.repo.tree.TreeBuilder;
import app.repo.tree.TreeReplay;
import app.svn.autoprops.PropertyComputer;
import app.walk.rename.RenameAwareWalker;
import app.walk.rename.RenameTracker;
import app.errors.CancelException;
import app.errors.ChecksumException;
import app.errors.CommitException;
import app.errors.RepoException;
import app.errors.TransientException;

import lombok.SneakyThrows;

import org.tmatesoft.svn.core.SVNAuthenticationException;
import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNProperties;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.BasicAuthenticationManager;
import org.tmatesoft.svn.core.internal.util.SVNDate;
import org.tmatesoft.svn.core.internal.util.SVNPathUtil;
import org.tmatesoft.svn.core.io.ISVNEditor;
import org.tmatesoft.svn.core.io.SVNRepository;

public class CommitOperation extends AbstractOperation {

    /**
     * Caps the copy-mode retry loop in commitOnce, which only runs when retryOnConflict is set; it
     * is separate from the RetryBudget that execute spends on transient failures.
     */
    private static final int RETRY_LIMIT = 10;
    /**
     * Used by isSimilarEnough: a deleted and an added tree count as a move only when the number of
     * matched children reaches 70% of the entry count of each tree.
     */
    private static final double SIMILARITY_THRESHOLD = 0.7;
    /**
     * Supplies sessions, the default base URL and the latest revision; it is only assigned through
     * setWcAccess, which also resets baseUrl.
     */
    private CommitInfo wcAccess;
    /**
     * Trees whose difference becomes the commit; a null side is read as an empty tree by
     * wrapSource, so every path shows up as added or deleted.
     */
    private final ObjectRef fromLocation, toLocation;
    /**
     * Revision the target is opened at in a plain commit, the fallback copy-from revision, and the
     * value getEffectiveRevision uses when explicitRevision is -1.
     */
    private final long baseRevision;
    private final Branch commitTarget;

    private String logMessage;
    private boolean abortIfEmpty;
    private SvnUrl baseUrl;
    private Branch copySource;
    private boolean retryOnConflict;
    private boolean replaceMode, allowReplace;
    private SVNCommitInfo commitInfo;
    private boolean useDeltas, useChecksums;
    private boolean useDeltaFormat, useRevisionProps;
    private boolean detectCopies, checkMoves;
    /**
     * -1 means "use baseRevision" (see getEffectiveRevision); any other value is used both as the
     * copy-from revision and when reading existing paths for the commit filter.
     */
    private long explicitRevision;
    private EditorHandler commitHandler;
    private PropertyComputer propertyFilter;
    private boolean deleteMode;
    private String author;
    private Date commitDate;
    private AuthStrategy authStrategy;
    private TransactionMode revPropTiming;
    /**
     * Each entry becomes a pending deletion at the head revision, and the directory directly above
     * it is opened at the head revision by resolveRevision.
     */
    private Set extraPaths;
    private boolean multiRevision;
    /**
     * Path of baseUrl relative to the repository root; only computed in multi-revision mode by
     * configureLocation, and read by collectParentPaths and the prefixed editor.
     */
    private String relativePath;
    private RepositoryListener commitMode;
    /**
     * Package-private listener, NOOP by default, invoked before and after the target directory is
     * opened, deleted or added.
     */
    EventListener commitCallbacks;
    private RetryBudget retryPolicy;
    /**
     * -1 means no forced value, so getHeadRevision asks the repository instead.
     */
    private long forcedRevision;
    /**
     * Cache for getHeadRevision; -1 means not fetched yet, and it is only assigned in the
     * constructor and in getHeadRevision, so one instance fetches the latest revision at most
     * once, even across retry passes.
     */
    private long headRevision;
    private boolean skipRevisionCheck;

    /**
     * setWcAccess runs first, so baseUrl defaults to the access object's URL before any setter can
     * override it.
     */
    public CommitOperation(RepoContext repo, CommitInfo wcAccess,
                           ObjectRef fromLocation,
                           ObjectRef toLocation,
                           Branch commitTarget,
                           long baseRevision) throws RepoException {
        super(repo);
        setWcAccess(wcAccess);
        this.commitTarget = commitTarget;
        this.fromLocation = fromLocation;
        this.toLocation = toLocation;
        this.baseRevision = baseRevision;
        multiRevision = false;
        commitMode = RepositoryListener.DEFAULT;
        checkMoves = true;

        // Loads the repository's stored SVN settings now, so a configuration failure aborts
        // construction rather than the commit.
        loadSettings();

        commitInfo = null;
        commitCallbacks = EventListener.NOOP;
        authStrategy = AuthStrategy.FSFS_BASIC_AUTH_MANAGER;
        revPropTiming = TransactionMode.FSFS_WITHIN_TRANSACTION;
        headRevision = -1;
        skipRevisionCheck = false;
        forcedRevision = -1;
    }

    @Override
    @SneakyThrows
    public void execute(ProgressMonitor monitor) {
        // Runs before any session is opened, so a failure here means no pass is attempted.
        BranchResolver.checkUuid(wcAccess);

        // A null policy falls back to the unlimited budget, so only an explicitly set budget
        // bounds the number of passes.
        final RetryBudget retryPolicy = getRetryPolicy() == null ? RetryBudget.unlimited : getRetryPolicy();
        // The budget may be the shared instance left spent by an earlier commit, so each commit
        // starts with it full.
        retryPolicy.reset();
        TransientException transErr = null;
        SVNCommitInfo newRevisionInfo = null;

        // Each pass opens a fresh session; on a transient failure the shared session pool is
        // reset before the next pass, and only the last transient error is rethrown once the
        // budget runs out.
        while (retryPolicy.hasMore()) {
            SVNRepository session = openRepository();
            try {
                newRevisionInfo = commitOnce(monitor, session, newRevisionInfo);
                // Revision properties are written on the same session right after a successful
                // pass; their SVN failures are only logged there, so they never fail the commit.
                recordRevisionProps(session, newRevisionInfo);
                // Clearing the error keeps the final check from rethrowing a failure of an earlier
                // pass once a later pass succeeded.
                transErr = null;
                break;
            } catch (TransientException e) {
                transErr = e;
                retryPolicy.decrement();
                repo.getObjectCache().dispose();
                // The warning is logged only when another pass will follow; the last failure is
                // not logged here but rethrown below.
                if (retryPolicy.hasMore()) {
                    Check.getLogger().warn("Temporary network problems, retrying", transErr);
                }
            }
        }
        if (transErr != null) {
            throw transErr;
        }
    }

    /**
     * A plain commit edits commitTarget in place with no copy-from branch; copy mode edits
     * copySource and passes commitTarget as the copy-from branch. The existence check is skipped
     * in multi-revision mode, where missing parents are added on the fly.
     */
    private SVNCommitInfo commitOnce(ProgressMonitor monitor, SVNRepository session, SVNCommitInfo newRevisionInfo) throws RepoException {
        if (!isCopy()) {
            if (!isMultiRevision()) {
                checkTargetExists(wcAccess, commitTarget);
            }
            newRevisionInfo = openEditorAndCommit(session, commitTarget, null, fromLocation, toLocation, monitor);
        } else {
            if (retryOnConflict) {
                // Example: attempts starts at 10, so at most ten passes run; the tenth failure
                // sees attempts at 0 and is rethrown. A failure caused by an out-of-date working
                // copy is rethrown at once, without using the remaining attempts.
                int attempts = RETRY_LIMIT;
                boolean retry;
                do {
                    retry = false;
                    try {
                        attempts--;
                        newRevisionInfo = openEditorAndCommit(session, copySource, commitTarget, fromLocation, toLocation, monitor);
                    } catch (CommitException e) {
                        if (attempts == 0) {
                            throw e;
                        }
                        if (e.causedByOutOfDateWorkingCopy()) {
                            throw e;
                        }
                        retry = true;
                    }
                } while (retryOnConflict && retry);
            } else {
                newRevisionInfo = openEditorAndCommit(session, copySource, commitTarget, fromLocation, toLocation, monitor);
            }
        }
        return newRevisionInfo;
    }

    /**
     * The session is opened on baseUrl and then re-pointed by configureLocation, which in
     * multi-revision mode moves it to the repository root.
     */
    private SVNRepository openRepository() {
        SVNRepository svnRepository = wcAccess.openRepository(baseUrl, true);
        configureLocation(svnRepository);
        return svnRepository;
    }

    @SneakyThrows
    private void configureLocation(SVNRepository session) {
        try {
            if (isMultiRevision()) {
                SVNURL rootUrl = getRepositoryRoot(session);
                updateRelativePath(SvnUrl.wrap(rootUrl));
                session.setLocation(rootUrl, false);
            } else {
                session.setLocation(baseUrl.getUrl(), false);
            }
        } catch (SVNException e) {
            throw RepoException.wrap(e);
        }
    }

    /**
     * With false, SVNKit returns the root it already knows without contacting the server, which
     * may be null; only then is a connection forced to learn it.
     */
    private SVNURL getRepositoryRoot(SVNRepository session) throws SVNException {
        SVNURL repositoryRoot = session.getRepositoryRoot(false);
        if (repositoryRoot == null) {
            repositoryRoot = session.getRepositoryRoot(true);
        }
        return repositoryRoot;
    }

    /**
     * With an author such as "jdoe" and the basic-auth strategy, the session logs in as "jdoe"
     * with an empty password, so the server records that name as svn:author. Under the
     * after-transaction strategy the author is written later by recordRevisionProps instead.
     */
    private void setupAuth(SVNRepository session) {
        String author = getAuthor();
        if (author != null && getAuthStrategy() == AuthStrategy.FSFS_BASIC_AUTH_MANAGER) {
            session.setAuthenticationManager(new BasicAuthenticationManager(author, ""));
        }
    }

    /**
     * Replace and delete mode do not need the two trees, because commitEdits closes the edit
     * before any tree walk; replace mode needs copySource, and the last check forbids combining
     * replace and delete.
     */
    @Override
    protected void prepare() {
        Check.requireNonNull(logMessage);
        Check.requireNonNull(wcAccess);
        if (!replaceMode && !deleteMode) {
            Check.requireNonNull(fromLocation);
            Check.requireNonNull(toLocation);
        }
        Check.requireNonNull(commitTarget);
        Check.requireNonNull(baseUrl);
        if (replaceMode) {
            Check.requireNonNull(copySource);
        }
        Check.check(!replaceMode || !deleteMode);
    }

    /**
     * If nothing was changed, abort the edit instead of committing an empty revision.
     */
    public void setAbortIfEmpty(boolean abort) {
        abortIfEmpty = abort;
    }

    /**
     * Overrides the URL taken from wcAccess; it sets the session location, the URL checked by
     * checkTargetExists and the base of relativePath.
     */
    public void setBaseUrl(SvnUrl url) {
        baseUrl = url;
    }

    /**
     * A non-null branch switches the operation to copy mode (see isCopy), where the target
     * directory is added with history instead of opened.
     */
    public void setCopySource(Branch branch) {
        copySource = branch;
    }

    public void setLogMessage(String message) {
        logMessage = message;
    }

    /**
     * Only has an effect in copy mode, where it lets commitOnce repeat a failed copy up to
     * RETRY_LIMIT times.
     */
    public void setRetryOnConflict(boolean retry) {
        retryOnConflict = retry;
    }

    /**
     * prepare then requires copySource; the target is deleted and re-added, and commitEdits closes
     * one extra directory for it.
     */
    public void setReplaceMode(boolean replace) {
        replaceMode = replace;
    }

    /**
     * In copy mode, an existing destination is deleted and re-added instead of failing with
     * "already exists".
     */
    public void setAllowReplace(boolean allow) {
        allowReplace = allow;
    }

    public SVNCommitInfo getCommitInfo() {
        return commitInfo;
    }

    /**
     * Returns -1 until a commit has stored its info, and also when the last edit was aborted as
     * empty before any earlier commit.
     */
    public long getNewRevision2() {
        return getCommitInfo() == null ? -1 : getCommitInfo().getNewRevision();
    }

    /**
     * detectMoves runs only when both this flag and checkMoves are true.
     */
    public void setDetectCopies(boolean detectCopies) {
        this.detectCopies = detectCopies;
    }

    /**
     * Also decides whether RenameTracker.detectRenames runs in computeDiff, so clearing it turns
     * off both rename passes.
     */
    public void setCheckMoves(boolean moves) {
        checkMoves = moves;
    }

    /**
     * -1 makes getEffectiveRevision fall back to baseRevision.
     */
    public void setExplicitRevision(long revision) {
        explicitRevision = revision;
    }

    /**
     * When set, the handler drives the editor before the tree walk, and the commit then counts as
     * non-empty even if the walk emits nothing.
     */
    public void setCommitHandler(EditorHandler handler) {
        commitHandler = handler;
    }

    /**
     * Handed unchanged to SvnDeltaEditor; initialize sets the DEFAULT computer.
     */
    public void setPropertyFilter(PropertyComputer filter) {
        propertyFilter = filter;
    }

    /**
     * The target directory is deleted and the edit is closed without any tree walk; prepare
     * forbids combining it with replace mode.
     */
    public void setDeleteMode(boolean delete) {
        deleteMode = delete;
    }

    /**
     * Applied either as the login name in setupAuth or as an svn:author change after the commit,
     * depending on the auth strategy.
     */
    public void setAuthor(String author) {
        this.author = author;
    }

    /**
     * Written as svn:date either inside the transaction (buildRevisionProps) or afterwards
     * (recordRevisionProps), depending on the revision-property timing.
     */
    public void setCommitDate(Date date) {
        this.commitDate = date;
    }

    /**
     * Raw set of path strings; each is deleted at the head revision through a deferred editor, and
     * the directories directly above them are opened at that revision.
     */
    public void setExtraPaths(Set paths) {
        extraPaths = paths;
    }

    public String getAuthor() {
        return author;
    }

    public Date getCommitDate() {
        return commitDate;
    }

    /**
     * In this mode the session is rooted at the repository root, and missing directories between
     * root and baseUrl are added through a prefixed editor.
     */
    public void setMultiRevision(boolean multiRevision) {
        this.multiRevision = multiRevision;
    }

    public boolean isMultiRevision() {
        return multiRevision;
    }

    public RepositoryListener getCommitMode() {
        return commitMode;
    }

    public void setCommitMode(RepositoryListener commitMode) {
        this.commitMode = commitMode;
    }

    /**
     * Only stores the listener; no chain is built here.
     */
    public void createCommitHandlerChain(EventListener commitCallbacks) {
        this.commitCallbacks = commitCallbacks;
    }

    public RetryBudget getRetryPolicy() {
        return retryPolicy;
    }

    /**
     * The budget is reset at the start of every execute, so one instance can be reused across
     * commits.
     */
    public void setRetryPolicy(RetryBudget retryPolicy) {
        this.retryPolicy = retryPolicy;
    }

    /**
     * If set, this revision is used instead of querying the latest revision of the repository.
     */
    public void setForcedRevision(long revision) {
        forcedRevision = revision;
    }

    /**
     * With the basic-auth strategy the author is sent as the login; with the after-transaction
     * strategy it is set as a revision property after the commit.
     */
    public void setAuthStrategy(AuthStrategy authStrategy) {
        this.authStrategy = authStrategy;
    }

    /**
     * The within-transaction timing puts svn:date into the commit editor's revision properties;
     * the after-transaction timing sets it on the new revision afterwards.
     */
    public void setRevPropTiming(TransactionMode revPropTiming) {
        this.revPropTiming = revPropTiming;
    }

    private AuthStrategy getAuthStrategy() {
        return authStrategy;
    }

    private TransactionMode getRevPropTiming() {
        return revPropTiming;
    }

    /**
     * When set, resolveRevision returns -1 for every directory and the target is deleted with
     * revision -1.
     */
    public void setSkipRevisionCheck(boolean skip) {
        skipRevisionCheck = skip;
    }

    /**
     * Example: a root ending in /svn and a base URL ending in /svn/trunk/lib give "trunk/lib".
     */
    private void updateRelativePath(SvnUrl rootUrl) {
        relativePath = SVNPathUtil.getRelativePath(rootUrl.getDecoded(), baseUrl.getDecoded());
    }

    private String getRelativePath() {
        return relativePath;
    }

    public void setCommitInfo(SVNCommitInfo info) {
        commitInfo = info;
    }

    /**
     * Also resets baseUrl to the access object's URL, so setBaseUrl must be called after this to
     * take effect.
     */
    private void setWcAccess(CommitInfo wcAccess) {
        this.wcAccess = wcAccess;
        setBaseUrl(wcAccess.getUrl());
    }

    /**
     * The configuration is loaded before its flags are read. The externals flag is kept as
     * useChecksums, the ignores flag as useDeltas, the EOL flag as useDeltaFormat and the
     * other-properties flag as useRevisionProps; createReplayEditor and the notifier read them
     * under those names.
     */
    private void loadSettings() throws RepoException {
        GitSvnConfig config = repo.getSvnState();
        config.load();
        useChecksums = config.isProcessExternals();
        useDeltas = config.isProcessIgnores();
        useDeltaFormat = config.isProcessEols();
        useRevisionProps = config.isProcessOtherProperties();
    }

    /**
     * Defaults describe a plain in-place commit: empty message, no copy, no replace or delete,
     * empty commits aborted, copy detection on and no explicit revision.
     */
    @Override
    protected void initialize() {
        setLogMessage("");
        setAbortIfEmpty(true);
        setCopySource(null);
        setRetryOnConflict(false);
        setReplaceMode(false);
        setAllowReplace(false);
        setDetectCopies(true);
        setExplicitRevision(-1);
        setPropertyFilter(PropertyComputer.DEFAULT);
        setDeleteMode(false);
    }

    /**
     * The URL is baseUrl with the target path appended, checked with revision -1; delete mode gets
     * its own message because a missing path there means nothing to delete.
     */
    private void checkTargetExists(CommitInfo wcAccess, Branch commitTarget) throws RepoException {
        String path = commitTarget.getPath();
        SvnUrl url = baseUrl.appendPath(path, false);
        if (!wcAccess.hasRevision(url, -1, true) && !isCopy()) {
            if (!deleteMode) {
                throw new CommitException("Cannot commit: SVN URL " + url + " does not exist in the repository in r" + baseRevision);
            }
            throw new CommitException("Cannot delete '" + path + "': it doesn't exist in the repository");
        }
    }

    /**
     * Resolves which paths already exist, points the session and opens the commit editor;
     * commitEdits then drives the edit. Only errors from these preparatory calls are wrapped here.
     */
    private SVNCommitInfo openEditorAndCommit(SVNRepository session, Branch from, Branch to,
                                              ObjectRef fromSquashedTree, ObjectRef toSquashedTree,
                                              ProgressMonitor monitor) throws RepoException {
        ISVNEditor editor;
        Set existingPaths;
        Set parentPaths;
        try {
            if (deleteMode) {
                // check that the directory is not deleted yet
                checkNotDeleted(from);
            }

            parentPaths = null;
            if (isMultiRevision()) {
                // Collected before existingPaths because in multi-revision mode it decides whether
                // the target's parents need to be queried at all.
                parentPaths = collectParentPaths(wcAccess);
            }

            // Outside multi-revision mode existence is always queried. In multi-revision mode it
            // is only queried when baseUrl's own path already exists, because nothing can exist
            // below a missing directory; otherwise an empty set saves the queries.
            boolean existingDir = isMultiRevision() && parentPaths != null ? parentPaths.contains(getRelativePath()) : true;
            if (existingDir) {
                existingPaths = collectExistingPaths(wcAccess, from, baseRevision);
            } else {
                existingPaths = Collections.emptySet();
            }

            if (isMultiRevision() && parentPaths != null) {
                // Starts from the root "" and is replaced by each parent path that passes the
                // prefix test against the current pick; relativePath is then recomputed against
                // that directory's URL.
                String firstExisting = "";
                for (String parentRelPath : (Set<String>) parentPaths) {
                    if (PathUtils.isPathPrefix(parentRelPath, firstExisting, false)) {
                        firstExisting = parentRelPath;
                    }
                }
                SVNURL rootUrl = getRepositoryRoot(session);
                SVNURL firstExistingUrl = rootUrl.appendPath(firstExisting, false);
                updateRelativePath(SvnUrl.wrap(firstExistingUrl));
            } else {
                session.setLocation(baseUrl.getUrl(), false);
            }
            // configureLocation points the session again (to the root in multi-revision mode) and
            // recomputes relativePath from baseUrl, so its result is what the editor chain sees.
            configureLocation(session);

            // false selects the configuration for the main commit editor; recordRevisionProps
            // passes true for its follow-up calls.
            applyCommitMode(session, false);

            editor = createEditor(session);
        } catch (SVNException ex) {
            throw RepoException.wrap(ex);
        }

        return commitEdits(editor, from, to, fromSquashedTree, toSquashedTree, monitor, existingPaths, parentPaths);
    }

    private void applyCommitMode(SVNRepository session, boolean parentEditor) {
        getCommitMode().configure(session, parentEditor);
    }

    /**
     * Authentication must be set before the editor opens the transaction. No lock tokens are
     * passed, locks are not kept and no workspace mediator is used.
     */
    private ISVNEditor createEditor(SVNRepository session) throws SVNException {
        setupAuth(session);
        SVNProperties props = buildRevisionProps();
        return session.getCommitEditor(logMessage, null, false, props, null);
    }

    /**
     * null means the commit carries no extra revision properties, so svn:date is left to the
     * server unless it is set after the commit.
     */
    private SVNProperties buildRevisionProps() {
        if (getCommitDate() != null && getRevPropTiming() == TransactionMode.FSFS_WITHIN_TRANSACTION) {
            Date mergeDate = getCommitDate();
            SVNProperties revProps = new SVNProperties();
            revProps.put("svn:date", SVNDate.formatDate(mergeDate));
            return revProps;
        } else {
            return null;
        }
    }

    /**
     * The existence check goes through the access object's own session at revision -1; an info
     * result of null means the path is gone.
     */
    private void checkNotDeleted(Branch branch) throws CommitException, SVNException {
        boolean dirDeleted = wcAccess.getRepository().info(branch.getPath(), -1) == null;
        if (dirDeleted) {
            throw new CommitException("The directory " + commitTarget.getPath() + " is already deleted");
        }
    }

    private SVNCommitInfo commitEdits(ISVNEditor editor, Branch from, Branch to,
                                      ObjectRef fromSquashedTree, ObjectRef toSquashedTree,
                                      ProgressMonitor monitor, Set existingPaths, Set parentPaths)
            throws RepoException {

        // The multi-revision parent set, not the existing target paths, decides which directories
        // the prefixed editor adds.
        DeltaEditor deltaEditor = createEditorChain(editor, parentPaths);
        try {
            openPathsForCommit(deltaEditor, from, to, existingPaths, monitor);

            // Replace and delete mode finish right after the target is deleted or re-added; the
            // commit handler and the tree walk are not used there.
            if (replaceMode || deleteMode) {
                try {
                    // One closeDir per path segment of the target: "a/b/c" closes three
                    // directories, "" closes none; replace mode closes one more, since the
                    // target was re-added as an open directory.
                    for (String dirPath = from.getPath(); dirPath.length() > 0; dirPath = PathUtils.parentPath(dirPath)) {
                        deltaEditor.closeDir();
                    }
                    if (replaceMode) {
                        deltaEditor.closeDir();
                    }
                    SVNCommitInfo svnCommitInfo = deltaEditor.closeEdit();
                    setCommitInfo(svnCommitInfo);
                    return svnCommitInfo;
                } catch (SVNException e) {
                    throw RepoException.wrap(e);
                } catch (IOException e) {
                    throw RepoException.wrap(e);
                }
            }

            // true when a commit handler ran, which finishCommit treats as "has changes" even if
            // the tree walk emits nothing.
            boolean committed;
            try {
                committed = runCommitHandler(deltaEditor);
            } catch (SVNException e) {
                throw RepoException.wrap(e);
            } catch (IOException e) {
                throw RepoException.wrap(e);
            }
            return finishCommit(fromSquashedTree, toSquashedTree, monitor,
                    from.getPath(),
                    to == null ? null : to.getPath(), deltaEditor, committed);

        } catch (Throwable t) {
            if (deltaEditor != null) {
                try {
                    deltaEditor.abortEdit();
                } catch (SVNException e) {
                    Check.getLogger().warn(e.getMessage(), e);
                } catch (IOException e) {
                    Check.getLogger().warn(e.getMessage(), e);
                }
            }
            throw RepoException.wrap(t);
        }
    }

    /**
     * The handler receives the fully wrapped editor, so its edits pass through the same filtering,
     * logging and path prefixing as the tree walk.
     */
    private boolean runCommitHandler(DeltaEditor deltaEditor) throws RepoException, IOException, SVNException {
        if (commitHandler != null) {
            commitHandler.handle(deltaEditor);
            return true;
        }
        return false;
    }

    /**
     * A forced revision always wins and is never cached; otherwise the first call stores the
     * latest revision and later calls reuse it, so every directory is opened against the same head
     * revision.
     */
    private long getHeadRevision(CommitInfo wcAccess) throws RepoException {
        if (forcedRevision != -1) {
            return forcedRevision;
        }
        if (headRevision == -1) {
            headRevision = wcAccess.getLatestRevision();
        }
        return headRevision;
    }

    /**
     * Queries go through the access object's session after configureLocation has rooted it and set
     * relativePath, which must therefore be non-null. The root "" is always included.
     */
    private Set collectParentPaths(CommitInfo createdAt) throws RepoException {
        Set existingPaths = new HashSet();
        SVNRepository session = createdAt.getRepository();
        configureLocation(session);
        String relPath = Check.requireNonNull(getRelativePath());
        existingPaths.add("");
        Iterable<String> iterable = PathUtils.segmentRange(relPath, 1, true);
        List<String> parentPaths = new ArrayList();
        for (String parentPath : iterable) {
            parentPaths.add(parentPath);
        }
        // Reversing the segment list puts the paths in the order the short-circuit below relies
        // on.
        Collections.reverse(parentPaths);

        // once the deepest existing parent is found, everything above it exists too
        boolean parentExists = false;
        for (String parentPath : parentPaths) {
            // Once one path is found, every later path in the list is added without another server
            // query.
            if (parentExists || pathExists(session, parentPath, -1)) {
                existingPaths.add(parentPath);
                parentExists = true;
            }
        }
        return existingPaths;
    }

    /**
     * The revision argument is not consulted; all queries use -1 relative to baseUrl. An empty
     * target path returns an empty set because the root is opened through openRoot regardless.
     */
    private Set collectExistingPaths(CommitInfo createdAt, Branch targetBranch, long revision) throws RepoException {
        Set existingPaths = new HashSet();
        String targetPath = targetBranch.getPath();

        if (targetPath.length() == 0) {
            return existingPaths;
        }

        SVNRepository session = createdAt.getRepository();
        try {
            session.setLocation(baseUrl.getUrl(), false);
        } catch (SVNException e) {
            throw RepoException.wrap(e);
        }
        Iterable<String> iterable = PathUtils.segmentRange(targetPath, 1, false);
        for (String parentPath : iterable) {
            if (pathExists(session, parentPath, -1)) {
                existingPaths.add(parentPath);
            }
        }
        if (pathExists(session, targetPath, -1)) {
            existingPaths.add(targetPath);
        }
        return existingPaths;
    }

    /**
     * Creates all DIR/ADD commands for the given path.
     */
    private void openPathsForCommit(DeltaEditor deltaEditor, Branch from, Branch to,
                                    Set existingPaths, ProgressMonitor monitor) throws RepoException {
        try {
            String commitTarget1 = from.getPath();

            // The root is opened against the head revision unless resolveRevision clears it;
            // targetRevision(-1) leaves the edit's target revision unset.
            monitor.report(getHeadRevision(wcAccess), "", true, ChangeKind.OPENED, -1);
            deltaEditor.targetRevision(-1);
            deltaEditor.openRoot(resolveRevision("", existingPaths, getHeadRevision(wcAccess)));

            // An empty target means the root itself is the target, so no directories below it are
            // opened here.
            if (commitTarget1.length() == 0) {
                return;
            }

            Iterable<String> iterable = PathUtils.segmentRange(commitTarget1, 1, false);
            Iterator<String> pathSegments = iterable.iterator();

            while (pathSegments.hasNext()) {
                String parentPath = pathSegments.next();
                // Each parent of the target is opened when it already exists and added without
                // history otherwise, so missing directories on the way are created in the same
                // commit.
                addOrOpenDir(existingPaths, deltaEditor, parentPath, resolveRevision(parentPath, existingPaths, getHeadRevision(wcAccess)), monitor);
            }
            // A plain commit opens the existing target at baseRevision, so the server rejects the
            // edit if the target changed after that revision.
            if (!isCopy() && !deleteMode) {
                monitor.report(baseRevision, commitTarget1, true, ChangeKind.CHANGED, -1);
                commitCallbacks.beforeOpenDir(deltaEditor, commitTarget1);
                deltaEditor.openDir(commitTarget1, baseRevision);
                commitCallbacks.afterOpenDir(deltaEditor, commitTarget1);
            } else {
                // Example: copy with allowReplace into an existing destination deletes it at the
                // head revision (or -1 when skipRevisionCheck is set) and then adds it again
                // below; delete mode stops after the deletion.
                if (existingPaths.contains(commitTarget1)) {
                    // For non-replace copy, propagate the error!
                    if (isCopy() && !allowReplace) {
                        throw new CommitException("Cannot create '" + copySource.getPath() + "': it already exists in the repository");
                    }
                    monitor.report(getHeadRevision(wcAccess), commitTarget1, true, ChangeKind.DELETED, -1);
                    commitCallbacks.beforeDelete(deltaEditor, commitTarget1);
                    deltaEditor.deleteEntry(commitTarget1, skipRevisionCheck ? -1 : getHeadRevision(wcAccess));
                    commitCallbacks.afterDelete(deltaEditor, commitTarget1);
                } else {
                    if (deleteMode) {
                        throw new CommitException("Cannot delete '" + commitTarget.getPath() + "': it doesn't exist in the repository");
                    }
                }
                if (!deleteMode) {
                    monitor.report(getHeadRevision(wcAccess), commitTarget1, true, ChangeKind.CHANGED, -1);
                    commitCallbacks.beforeAddDir(deltaEditor, commitTarget1);
                    // The directory is added as a copy of the to path at the effective revision,
                    // for example baseRevision 120 with no explicit revision gives copy-from
                    // revision 120; a null to adds it without history.
                    deltaEditor.addDir(commitTarget1,
                            to == null ? null : to.getPath(),
                            to == null ? -1 : getEffectiveRevision() != -1 ? getEffectiveRevision() : baseRevision);
                    commitCallbacks.afterAddDir(deltaEditor, commitTarget1);
                }
            }
        } catch (IOException e) {
            throw RepoException.wrap(e);
        } catch (SVNException e) {
            // Checksum mismatches become ChecksumException; missing paths, non-directory paths,
            // out-of-date transactions and conflicts become CommitException with true, while
            // finishCommit passes false for the same codes.
            final SVNErrorCode errorCode = e.getErrorMessage().getErrorCode();
            if (errorCode == SVNErrorCode.CHECKSUM_MISMATCH) {
                throw new ChecksumException(e);
            } else if (errorCode == SVNErrorCode.FS_NOT_DIRECTORY) {
                throw new CommitException(e, true);
            } else if (errorCode == SVNErrorCode.FS_NOT_FOUND) {
                throw new CommitException(e, true);
            } else if (errorCode == SVNErrorCode.FS_TXN_OUT_OF_DATE) {
                throw new CommitException(e, true);
            } else if (errorCode == SVNErrorCode.FS_CONFLICT) {
                throw new CommitException(e, true);
            }
            throw RepoException.wrap(e);
        }
    }

    /**
     * Directories whose direct child is the delete target, the copy source or an extra path keep
     * the given head revision; directories with an existing direct child get -1. Example: deleting
     * "a/b" opens "a" (one segment, child has two) at the head revision.
     */
    private long resolveRevision(String path, Set existingPaths, long revision) {
        if (skipRevisionCheck) {
            return -1;
        }

        int segments = PathUtils.countSegments(path);
        if (deleteMode && PathUtils.isPathPrefix(commitTarget.getPath(), path, true) && PathUtils.countSegments(commitTarget.getPath()) == segments + 1) {
            return revision;
        }

        if (isCopy() && PathUtils.isPathPrefix(copySource.getPath(), path, true) && PathUtils.countSegments(copySource.getPath()) == segments + 1) {
            return revision;
        }

        if (extraPaths != null) {
            for (String depPath : (Set<String>) extraPaths) {
                if (PathUtils.isPathPrefix(depPath, path, true) && PathUtils.countSegments(depPath) == segments + 1) {
                    return revision;
                }
            }
        }

        for (String existingPath : (Set<String>) existingPaths) {
            if (PathUtils.isPathPrefix(existingPath, path, true) && PathUtils.countSegments(existingPath) == segments + 1) {
                return -1;
            }
        }
        return revision;
    }

    /**
     * Calls pass from the outermost wrapper inward: deferred deletions, then the filtering
     * notifier, then the prefixed editor in multi-revision mode, then logging, then the delegate
     * around SVNKit's editor.
     */
    private DeltaEditor createEditorChain(ISVNEditor editor, Set existingPaths) throws RepoException {
        DelegatingEditor delegatingEditor = new DelegatingEditor(editor);
        DeltaEditor deltaEditor = new LoggingEditor(delegatingEditor, Check.getLogger());

        if (isMultiRevision()) {
            deltaEditor = wrapWithMissingPaths(deltaEditor, existingPaths);
        }

        FilterEditor reportingEditor = new FilterEditor(deltaEditor);
        // The notifier receives the four configuration flags loaded in loadSettings, with true in
        // the fourth position.
        reportingEditor.setNotifier(new Notifier(useChecksums, useDeltas, useDeltaFormat, true, useRevisionProps));
        deltaEditor = reportingEditor;

        if (extraPaths != null) {
            deltaEditor = wrapWithDeletions(deltaEditor, extraPaths);
        }
        return deltaEditor;
    }

    /**
     * Example: relativePath "a/b" with existing parents "" and "a" adds a pending 'A' entry only
     * for "a/b". A null set adds no entries.
     */
    private DeltaEditor wrapWithMissingPaths(DeltaEditor deltaEditor, Set existingPaths) {
        // generate added paths
        PrefixedEditor prefixedEditor = new PrefixedEditor(deltaEditor, getRelativePath());
        if (existingPaths != null) {
            Iterable<String> relPathSegmentIterator = PathUtils.segmentRange(getRelativePath(), 1, true);
            for (String parentPath : relPathSegmentIterator) {
                if (existingPaths.contains(parentPath)) {
                    continue;
                }
                prefixedEditor.addEntry(new NodeInfo(parentPath, -1, null, -1, 'A', false));
            }
        }
        return prefixedEditor;
    }

    /**
     * Every extra path becomes a pending deletion recorded at the cached head revision.
     */
    private DeltaEditor wrapWithDeletions(DeltaEditor deltaEditor, Set extraPaths) throws RepoException {
        DeferredEditor declarativeEditor = new DeferredEditor(deltaEditor);
        for (String extraPath : (Set<String>) extraPaths) {
            declarativeEditor.addPendingEdit(new ListeningFileEntry(this, extraPath, getHeadRevision(wcAccess), 'D', false));
        }
        return declarativeEditor;
    }

    /**
     * Diffs the two trees, optionally extends renames with move detection, replays both trees
     * through the commit filter and the SVN delta editor, then either aborts an empty edit or
     * closes every directory and the edit. Returns null when the edit was aborted as empty.
     */
    private SVNCommitInfo finishCommit(ObjectRef fromSquashedTree, ObjectRef toSquashedTree,
                                       ProgressMonitor monitor, String targetPath, String copyPath,
                                       DeltaEditor deltaEditor, boolean committed)
            throws RepoException {
        try {
            EditContext source = wrapSource(fromSquashedTree);
            EditContext dest = wrapSource(toSquashedTree);

            RenameTracker differences = computeDiff(source, dest);

            HashMap renames = differences.getRenamedFrom();
            HashMap sources = differences.getOldIds();
            SortedSet paths = differences.getChangedPaths();
            // Copied before detectMoves adds entries to sources, so it holds only the paths
            // matched by the rename tracker.
            Set matchedPaths = new HashSet(sources.keySet());

            if (checkMoves && detectCopies) {
                detectMoves(renames, sources, fromSquashedTree, toSquashedTree);
            }

            TreeBuilder module = new RenameAwareWalker(renames);
            module.reset();

            // The first two contexts serve only for diffing; they are rewound and re-wrapped with
            // the commit filter before the real run.
            source.reset();
            dest.reset();

            // The filter resolves existing paths under the copy destination when there is one,
            // otherwise under the target path.
            RevisionEditor filter = createCommitFilter(copyPath == null ? targetPath : copyPath, paths);

            source = wrapWithFilter(source, filter);
            dest = wrapWithFilter(dest, filter);

            module.addCursor(source);
            module.addCursor(dest);

            ArrayList createPaths = new ArrayList();
            ArrayList modifyPaths = new ArrayList();
            ArrayList deletePaths = new ArrayList();

            // A separate walk over fresh contexts fills the create, modify and delete lists
            // without moving the cursors used by the main walk.
            collectChanges(fromSquashedTree, toSquashedTree, createPaths, modifyPaths, deletePaths);
            module.setWriter(buildChangeSet(createPaths, modifyPaths, deletePaths));
            module.setFlatten(true);

            TraversalFilter traversalFilter = TraversalFilter.defaultFilter();
            // Rename entries that the default filter skips, by path, origin or any parent, are
            // dropped before the delta editor sees them.
            pruneUnchanged(renames, traversalFilter, matchedPaths, copySource != null ? copySource : commitTarget);

            SvnDeltaEditor e = new SvnDeltaEditor(repo,
                    deltaEditor, targetPath, copyPath,
                    baseRevision,
                    explicitRevision,
                    renames, traversalFilter,
                    copySource != null ? copySource : commitTarget,
                    propertyFilter, modifyPaths, createPaths, deletePaths,
                    source, dest,
                    monitor);
            module.setFlags(e);
            module.build();

            // A commit handler that ran counts as a change even if the walk produced none.
            boolean includesChanges = committed || e.hasChanges();
            try {
                // Cancellation is checked only after the walk, and the transaction is aborted
                // before the cancel propagates.
                monitor.checkCanceled();
            } catch (CancelException exception) {
                deltaEditor.abortEdit();
                throw exception;
            }
            // With abortIfEmpty set, an empty edit is aborted rather than committed, and
            // commitInfo keeps its earlier value.
            if (!includesChanges && abortIfEmpty) {
                deltaEditor.abortEdit();
                return null;
            }
            if (!deleteMode) {
                // Example: target "a/b" closes "a/b" and "a", and the closeDir after the loop
                // closes the root.
                for (String dirPath = targetPath; dirPath.length() > 0; dirPath = PathUtils.parentPath(dirPath)) {
                    deltaEditor.closeDir();
                }
            }
            deltaEditor.closeDir();
            final SVNCommitInfo svnCommitInfo = deltaEditor.closeEdit();
            setCommitInfo(svnCommitInfo);
            Check.getLogger().info("Committed revision " + getNewRevision2());
            monitor.report(getNewRevision2(), "", true, ChangeKind.COMMITTED, -1);
            return svnCommitInfo;
        } catch (IOException e) {
            throw RepoException.wrap(e);
        } catch (SVNException e) {
            // Same code mapping as in openPathsForCommit, but CommitException is built with false
            // here.
            final SVNErrorCode errorCode = e.getErrorMessage().getErrorCode();
            if (errorCode == SVNErrorCode.CHECKSUM_MISMATCH) {
                throw new ChecksumException(e);
            } else if (errorCode == SVNErrorCode.FS_NOT_DIRECTORY) {
                throw new CommitException(e, false);
            } else if (errorCode == SVNErrorCode.FS_NOT_FOUND) {
                throw new CommitException(e, false);
            } else if (errorCode == SVNErrorCode.FS_TXN_OUT_OF_DATE) {
                throw new CommitException(e, false);
            } else if (errorCode == SVNErrorCode.FS_CONFLICT) {
                throw new CommitException(e, false);
            }
            throw RepoException.wrap(e);
        }
    }

    // revert any modifications inside excluded paths
    private void pruneUnchanged(Map paths, TraversalFilter matcher, Set pathsMatchedBySHA, Branch targetBranch) {
        // Entries are removed through the iterator, so the map can be changed while it is walked.
        Iterator iterator = paths.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            String targetPath = (String) entry.getKey();
            String originalPath = (String) entry.getValue();

            boolean pathMatchedBySHA = pathsMatchedBySHA.contains(targetPath);
            if (isSkipped(matcher, targetBranch, targetPath, pathMatchedBySHA)) {
                iterator.remove();
            } else if (originalPath != null && isSkipped(matcher, targetBranch, originalPath, pathMatchedBySHA)) {
                iterator.remove();
            }
        }
    }

    /**
     * A path is skipped when the matcher accepts any of its parent segments (checked with false)
     * or the path itself, checked with the path's SHA-match flag.
     */
    private boolean isSkipped(TraversalFilter matcher, Branch targetBranch, String originalPath, boolean pathMatchedBySHA) {
        Iterator parentSegmentIterator = PathUtils.segmentRange(originalPath, 1, false).iterator();
        if (parentSegmentIterator.hasNext()) {
            do {
                // check excludes for parent path segments
                if (matcher.accepts(targetBranch, (String) parentSegmentIterator.next(), false)) {
                    return true;
                }
            } while (parentSegmentIterator.hasNext());
        }
        if (matcher.accepts(targetBranch, originalPath, pathMatchedBySHA)) {
            return true;
        }
        return false;
    }

    /**
     * The visitor receives the three lists and fills them while both trees are walked with the
     * ALWAYS rule.
     */
    private void collectChanges(ObjectRef fromSquashedTree, ObjectRef toSquashedTree, List modifyPaths, List createPaths, List deletePaths)
            throws RepoException, IOException, SVNException {
        TreeBuilder eventCollectorModule = new TreeBuilder();
        eventCollectorModule.addCursor(wrapSource(fromSquashedTree));
        eventCollectorModule.addCursor(wrapSource(toSquashedTree));
        eventCollectorModule.setWriter(MatchRule.ALWAYS);
        eventCollectorModule.setFlags(new AttributeFileVisitor(this, createPaths, modifyPaths, deletePaths));
        eventCollectorModule.build();
    }

    /**
     * Modified and created paths become the include list and deleted paths the move-source list of
     * the walker's path matcher.
     */
    private MatchRule buildChangeSet(List createPaths, List modifyPaths, List deletePaths) {
        List include = new ArrayList();
        include.addAll(modifyPaths);
        include.addAll(createPaths);
        List moveSources = new ArrayList();
        moveSources.addAll(deletePaths);
        return new PathMatcher(include, moveSources);
    }

    /**
     * The sorted changed paths are reversed, so a path comes before any path that sorts before it,
     * such as "a/b" before "a". A path is skipped when the prefix test links it to one already
     * kept, saving a server query. Existence is checked at the effective revision under the given
     * root.
     */
    private RevisionEditor createCommitFilter(String commitTarget1, SortedSet customPaths)
            throws RepoException {
        SVNRepository session = wcAccess.getUncachedRepository();
        try {

            Set existingPaths;
            if (commitTarget == null) {
                existingPaths = Collections.emptySet();
            } else {
                ArrayList customPathList = new ArrayList(customPaths);
                Collections.reverse(customPathList);
                existingPaths = new HashSet();
                for (Object customPath : customPathList) {
                    String path = (String) customPath;
                    boolean skip = false;
                    for (Object existingPath : (Set<String>) existingPaths) {
                        if (PathUtils.isPathPrefix(path, (String) existingPath, false)) {
                            skip = true;
                            break;
                        }
                    }
                    if (!skip && pathExists(session, PathUtils.joinPath(commitTarget1, path), getEffectiveRevision())) {
                        existingPaths.add(path);
                    }
                }
            }
            // commitTarget null yields an empty existing set; prepare requires it to be non-null
            // before a run.
            return new FixedRefSet(this, existingPaths);

        } finally {
            // The uncached session is closed even when a query fails.
            session.closeSession();
        }
    }

    /**
     * Walks the paths in sorted order, removes any already-kept path that segmentRange yields as
     * one of the current path's ancestors, then keeps the current path. Example: when segmentRange
     * yields "a" for "a/b", {"a", "a/b", "c"} becomes {"a/b", "c"}.
     */
    private SortedSet pruneSubpaths(SortedSet paths) {
        SortedSet result = new TreeSet();
        for (Object path1 : paths) {
            String path = (String) path1;
            for (String parentPath : (Iterable<String>) PathUtils.segmentRange(path, 0, false)) {
                if (result.contains(parentPath)) {
                    result.remove(parentPath);
                }
            }
            result.add(path);
        }
        return result;
    }

    /**
     * A null reference gives the empty context, so that side of a diff has no entries.
     */
    private EditContext wrapSource(ObjectRef treeSquash) throws RepoException {
        return treeSquash == null ? EditContext.EMPTY : new TreeReplay(repo, treeSquash);
    }

    /**
     * Grows the rename map (deletes) and the old-id map (moveSources) with directory moves.
     * Candidate pairs come from the collector; each confirmed pair pushes its parent pair and
     * raises the parent's matched-children count. A parent pair is therefore confirmed once enough
     * of its children have moved.
     */
    private void detectMoves(HashMap deletes, HashMap moveSources, ObjectRef baseTreeSquash, ObjectRef headTreeSquash)
            throws RepoException, IOException, SVNException {

        // Parent segments of both sides of each known rename, used by the collector to decide
        // which directories matter.
        Set fileNames = new HashSet();
        for (Object path1 : deletes.keySet()) {
            String path = (String) path1;
            String targetPath = (String) deletes.get(path);
            for (String filePath : (Iterable<String>) PathUtils.segmentRange(path, 1, false)) {
                fileNames.add(filePath);
            }
            for (String filePath : (Iterable<String>) PathUtils.segmentRange(targetPath, 1, false)) {
                fileNames.add(filePath);
            }
        }

        Map adds = new HashMap();
        Map deleteTargets = new HashMap();
        HashMap addSources = new HashMap();
        HashMap deleteGitPaths = new HashMap();
        HashMap deleteSourcePaths = new HashMap();

        // A non-flattened metadata walk over both trees fills the add, delete and path maps used
        // below.
        TreeBuilder driver = new TreeBuilder();
        driver.addCursor(wrapSource(baseTreeSquash));
        driver.addCursor(wrapSource(headTreeSquash));
        driver.setWriter(MatchRule.METADATA);
        driver.setFlatten(false);
        driver.setFlags(new RefMapCollector(this, fileNames, adds, deleteTargets, deletes, addSources, deleteGitPaths, deleteSourcePaths));
        driver.build();

        PendingRefs moveSourceCandidates = new PendingRefs(deleteGitPaths);

        while (!moveSourceCandidates.isEmpty()) {
            VersionKey moveSource = moveSourceCandidates.next();
            String sourceName = moveSource.name;
            String sourcePath = moveSource.path;

            // A pair with an empty side, or with the same path on both sides, is not a move and is
            // skipped.
            boolean validSwap = (sourceName.length() != 0 && sourcePath.length() != 0
                    && !sourceName.equals(sourcePath));
            if (!validSwap) {
                continue;
            }

            ObjectRef deleteTarget = (ObjectRef) deleteTargets.get(sourceName);
            ObjectRef addSource = (ObjectRef) adds.get(sourcePath);

            // Number of children of the deleted directory already confirmed as moved; it starts at
            // 0 for a directory never incremented.
            int parentCount = getCount(sourceName, deleteSourcePaths);
            Check.requireNonNull(deleteTarget);
            Check.requireNonNull(addSource);

            if (isRenameCandidate(sourceName, sourcePath, deleteTarget, addSource, parentCount)) {
                deletes.put(sourceName, sourcePath);
                moveSources.put(sourceName, deleteTarget);

                String deleteParentPath = PathUtils.parentPath(sourceName);
                String parentCandidate = PathUtils.parentPath(sourcePath);

                // Parents are queued only when both sides have a non-root parent, so the root is
                // never paired.
                if (deleteParentPath.length() > 0 && parentCandidate.length() > 0) {
                    moveSourceCandidates.push(deleteParentPath, parentCandidate);
                    incrementCount(deleteParentPath, deleteSourcePaths);
                }
            }
        }
    }

    /**
     * A missing key counts as 0, so the first call stores 1.
     */
    void incrementCount(String deleteParentPath, Map deleteParents) {
        int numAddedFilesInDirUnderDeletedDir = getCount(deleteParentPath, deleteParents);
        numAddedFilesInDirUnderDeletedDir++;
        deleteParents.put(deleteParentPath, numAddedFilesInDirUnderDeletedDir);
    }

    /**
     * Both trees must pass the same threshold with the same count, so a small tree cannot match a
     * much larger one.
     */
    private boolean isRenameCandidate(String sourceName, String sourcePath, ObjectRef deleteTarget, ObjectRef addSource, int parentCount) throws RepoException {
        return isSimilarEnough(addSource, parentCount, SIMILARITY_THRESHOLD)
                && isSimilarEnough(deleteTarget, parentCount, SIMILARITY_THRESHOLD);
    }

    /**
     * Example: parentCount 4 against a tree of 5 entries needs 4 >= 3.5, which holds; a tree of 6
     * needs 4.2, which fails. An empty tree passes with any count.
     */
    private boolean isSimilarEnough(ObjectRef sha, int parentCount, double similarity) throws RepoException {
        EmptyCommitFactory builder = new EmptyCommitFactory();
        builder.read(repo, sha, false);
        if (parentCount >= builder.size() * similarity) {
            return true;
        }
        return false;
    }

    Integer getCount(String deleteParentPath, Map deleteParents) {
        Integer integer = (Integer) deleteParents.get(deleteParentPath);
        return integer == null ? 0 : integer;
    }

    /**
     * The tracker walks both contexts with the metadata rule; rename detection is a separate
     * second step that only runs when checkMoves is set.
     */
    private RenameTracker computeDiff(EditContext source, EditContext dest) throws RepoException, IOException, SVNException {
        TreeBuilder driver = new TreeBuilder();
        driver.addCursor(source);
        driver.addCursor(dest);
        driver.setWriter(MatchRule.METADATA);
        RenameTracker result = new RenameTracker(repo);
        result.walk(driver);
        if (checkMoves) {
            result.detectRenames();
        }
        return result;
    }

    /**
     * The wrapper replays the context from the root "" through an editor built around the commit
     * filter.
     */
    private EditContext wrapWithFilter(EditContext src, RevisionEditor filter) throws RepoException {
        ReplayEditor replayEditor = createReplayEditor(filter);
        return new ReplayWrapper(src, replayEditor, "", true);
    }

    /**
     * Listeners are added in this fixed order. The content and symlink handlers are always
     * present, the executable handler only when executable bits are supported, and the others
     * depend on the configuration flags. The EOL and conflict handlers share the renderer's ignore
     * rules, and the conflict handler also gets its listener list.
     */
    ReplayEditor createReplayEditor(RevisionEditor filter) throws RepoException {
        ReplayEditor renderer = new ReplayEditor(repo,
                filter, NodeBinding.NONE, commitTarget, getEffectiveRevision());

        renderer.addListener(new ContentHandler());
        if (BranchResolver.canExecute(repo)) {
            renderer.addListener(new ExecutableHandler());
        }
        renderer.addListener(new SymlinkPropertyHandler(repo));
        if (useDeltas) {
            renderer.addListener(new IgnoreHandler(repo));
        }
        if (useChecksums) {
            renderer.addListener(new ExternalsHandler(repo, wcAccess, commitTarget));
        }
        if (useDeltaFormat) {
            renderer.addListener(new EolPropertyHandler(repo, renderer.getIgnoreRules()));
        }
        if (useRevisionProps) {
            renderer.addListener(new ConflictHandler(repo, renderer.getIgnoreRules(), renderer.getListeners()));
        }

        renderer.setFactory(new DelegatingResolver(this));

        return renderer;
    }

    /**
     * Example: explicitRevision -1 with baseRevision 120 gives 120; explicitRevision 130 gives
     * 130.
     */
    private long getEffectiveRevision() {
        return explicitRevision == -1 ? baseRevision : explicitRevision;
    }

    private boolean isCopy() {
        return copySource != null;
    }

    /**
     * Existing directories are opened at the revision from resolveRevision; missing ones are added
     * without history, so their revision goes only to the progress report.
     */
    private void addOrOpenDir(Set existingPaths, DeltaEditor deltaEditor,
                              String parentPath, long overrideRevision, ProgressMonitor monitor) throws RepoException, IOException, SVNException {
        if (existingPaths.contains(parentPath)) {
            monitor.report(overrideRevision, parentPath, true, ChangeKind.OPENED, -1);
            deltaEditor.openDir(parentPath, overrideRevision);
        } else {
            monitor.report(overrideRevision, parentPath, true, ChangeKind.CHANGED, -1);
            deltaEditor.addDir(parentPath, null, -1);
        }
    }

    /**
     * A null info result means the path does not exist at that revision. Authentication failures
     * get a message naming the path, and other SVN errors are wrapped.
     */
    private boolean pathExists(SVNRepository session, String path, long revision) throws RepoException {
        try {
            return session.info(path, revision) != null;
        } catch (SVNAuthenticationException e) {
            throw new RepoException("Authentication failed for path '" + path + "'", e);
        } catch (SVNException e) {
            throw RepoException.wrap(e);
        }
    }

    /**
     * Runs after the commit, on the same session. Each property is written only when its strategy
     * is the after-transaction one and the value differs from what the server recorded.
     */
    private void recordRevisionProps(SVNRepository session, SVNCommitInfo newRevisionInfo) {
        long newRev = getNewRevision2();
        if (newRev == -1 || newRevisionInfo == null) {
            return;
        }
        applyCommitMode(session, true);
        try {
            String author = getAuthor();
            if (author != null && !author.equals(newRevisionInfo.getAuthor()) && getAuthStrategy() == AuthStrategy.AFTER_TRANSACTION) {
                session.setRevisionPropertyValue(newRev, "svn:author", SVNPropertyValue.create(author));
            }
        } catch (SVNException e) {
            // Changing a revision property needs a pre-revprop-change hook on the server, so a
            // refusal is logged and the commit still stands.
            Check.getLogger().info("Unable to set svn:author property for revision " + newRev
                    + ", fix/create " + "pre-revprop-change"
                    + " hook to enable revision properties modification");
        }
        try {
            Date commitDate = getCommitDate();
            // The date is formatted with SVNDate, the same form buildRevisionProps uses inside the
            // transaction.
            if (commitDate != null && !commitDate.equals(newRevisionInfo.getDate()) && getRevPropTiming() == TransactionMode.AFTER_TRANSACTION) {
                session.setRevisionPropertyValue(newRev, "svn:date", SVNPropertyValue.create(SVNDate.formatDate(commitDate)));
            }
        } catch (SVNException e) {
            Check.getLogger().info("Unable to set svn:date property for revision " + newRev
                    + ", fix/create " + "pre-revprop-change"
                    + " hook to enable revision properties modification");
        }
    }

}

/*
 * Turns one commit task made of reference commands into one or more Subversion commits, then
 * records the new revisions and updates local references. process merges commands that target the
 * same branch and moves deletions into the group of the first non-delete command; each group
 * becomes a CommandSetHolder. Each group is committed through a CommitOperation set up by
 * buildCommit. After each commit its revision is stored in fetchRevision, and the next buildCommit
 * passes it on as the forced revision, so groups must be committed one at a time and in list
 * order. With null options every should* check is true, and the mode getters return fixed
 * defaults.
 */
package org.tmatesoft.translator.command2;

import app.soldevel.BranchLocator;
import app.soldevel.BranchResolver;
import app.soldevel.Check;
import app.soldevel.CommitInfo;
import app.soldevel.Layout;
import app.soldevel.RepoContext;
import app.soldevel.RevisionResolver;
import app.author.LogOptions;
import eol.attributes.EscapeUtil;
import app.repo.ops.Branch;
import app.repo.ops.BranchName;
import app.repo.ops.CommitOperation;
import app.repo.ops.CommitRange;
import app.repo.ops.EventListener;
import app.repo.ops.AuthStrategy;
import app.repo.ops.MetadataStorage;
import app.repo.ops.ObjectRef;
import app.repo.ops.ProgressMonitor;
import app.repo.ops.RefUpdateOp;
import app.repo.ops.RetryBudget;
import app.repo.ops.RevisionInfo;
import app.repo.ops.RuleMode;
import app.repo.ops.SvnUrl;
import app.repo.ops.TransactionMode;
import app.repo.ops.RepositoryListener;
import app.errors.RepoException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNProperties;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.internal.io.fs.FSRepository;
import org.tmatesoft.svn.core.internal.util.SVNDate;
import org.tmatesoft.svn.core.internal.util.SVNEncodingUtil;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.wc.ISVNRepositoryPool;
import org.tmatesoft.translator.auth.AuthenticationProvider;
import org.tmatesoft.translator.change.ChangeKind;
import org.tmatesoft.translator.change.FileChange;
import org.tmatesoft.translator.commitgraph.RefEntry;
import org.tmatesoft.translator.logging.ErrorLog;
import org.tmatesoft.translator.sync.CommitOptions;
import org.tmatesoft.translator.sync.LookupMode;
import org.tmatesoft.translator.sync.RepositoryContext;

public class CommitProcessor {

    private final RepoContext repoContext;
    
    private final CommitInfo commitInfo;

    private final RevisionResolver revisionResolver;

    private final RepositoryContext repositoryContext;

    private final LogOptions logOptions;

    private final boolean checkMoves;

    private final boolean ignoreRepoDate;

    /**
     * May be null; in that case authentication is left untouched both when a session is opened and
     * before each commit.
     */
    private AuthenticationProvider authProvider;

    /**
     * May be null; the private getters at the end of the class then fall back to their defaults.
     */
    private CommitOptions options;

    private final ProgressMonitor progressMonitor;

    /**
     * Revision of the most recent commit made through commit(), or a value set by
     * setFetchRevision; buildCommit hands it to setForcedRevision.
     */
    private long fetchRevision;

    /**
     * List supplied by the caller that collects one RevisionInfo per recorded command; when it is
     * null, recording entries is skipped.
     */
    private List revisionEntries;
    
    public CommitProcessor(RepoContext repoContext, CommitInfo informer, LogOptions logOptions, RepositoryContext repositoryContext, RevisionResolver revisionResolver, 
            boolean checkMoves, boolean ignoreRepoDate, AuthenticationProvider authProvider, CommitOptions options,
            List revisionEntries, ProgressMonitor progressMonitor) {
        this.repoContext = repoContext;
        this.commitInfo = informer;
        this.logOptions = logOptions;
        this.repositoryContext = repositoryContext;
        this.revisionResolver = revisionResolver;
        this.checkMoves = checkMoves;
        this.ignoreRepoDate = ignoreRepoDate;
        this.authProvider = authProvider;
        this.options = options;
        this.revisionEntries = revisionEntries;
        this.progressMonitor = progressMonitor;
        // -1 stands for no commit yet, so the first buildCommit forces -1.
        this.fetchRevision = -1;
    }
    
    /**
     * Message, author and date are computed once from the task and shared by every commit made for
     * it; the result holds one SVNCommitInfo per group, in commit order.
     */
    public TaskResult process(CommitTask task) throws RepoException {
        String logMessage = task.formatRevision(repositoryContext);
        String author = task.formatAuthor(logOptions);
        Date commitDate = task.getDate();

        List tasks = mergeCommands(task);

        List metas = collectMetas(tasks);

        List commits = new ArrayList();

        // This runs before the first commit because setCreationDate only acts while the repository
        // has no revisions yet.
        if (shouldSetCreationDate()) { 
            setCreationDate(commitDate);
        }
        // Order matters: commit() updates fetchRevision, and the next group's operation reads it.
        for (Iterator iterator = metas.iterator(); iterator.hasNext();) {
            CommandSetHolder meta = (CommandSetHolder) iterator.next();
            SVNCommitInfo commitInfo = commit(logMessage, author, commitDate, meta);
            commits.add(commitInfo);
        }
        
        return new TaskResult(task, commits);
    }
    
    private List mergeCommands(CommitTask task) {
        List commands = task.getCommands();
        List mergedCommands = mergeByPath(commands);
        return mergedCommands;
    }

    private List collectMetas(List commands) {
        // With no commands the result is an immutable empty list, so process makes no commit and
        // returns an empty result.
        if (commands.size() == 0) {
            return Collections.emptyList();
        }
        
        List deletions = new ArrayList();
        List others = new ArrayList();
        partitionByDeletion(commands, deletions, others);

        List metas = createMetas(deletions, others);

        return metas;
    }

    /**
     * Example: deletions [D1, D2] and others [M1, C1] give two holders, M1 with the set {D1, D2}
     * and then C1 alone; with others empty, D1 and D2 each get their own holder. The deletions go
     * into a HashSet, so their original order is not kept.
     */
    private List createMetas(List deletions, List others) {
        
        List metas = new ArrayList(others.size());

        if (others.size() == 0) {
            /*
             * if there are only deletions, every deletion
             * will issue a new commit 
             */
            for (Iterator iterator = deletions.iterator(); iterator.hasNext();) {
                ReferenceCommand command = (ReferenceCommand) iterator.next();
                metas.add(new CommandSetHolder(this, command));
            }
        } else {
            /*
             * otherwise all the deletions go to the commit
             * of the first non-delete command
             */
            ReferenceCommand firstCommand = (ReferenceCommand) others.get(0);
            
            CommandSetHolder metaCommands = new CommandSetHolder(this, firstCommand);
            metaCommands.setCommands(new HashSet(deletions));
            metas.add(metaCommands);
            
            /*
             * every other non-delete command forms a separate commit
             */
            for (int i = 1; i < others.size(); i++) {
                ReferenceCommand other = (ReferenceCommand) others.get(i);
                metas.add(new CommandSetHolder(this, other));
            }
        }

        return metas;
        
    }

    /**
     * Input order is kept inside each output list, so others.get(0) in createMetas is the first
     * non-delete command that survived merging.
     */
    private void partitionByDeletion(List commands, List deletions, List others) {
        for (Iterator iterator = commands.iterator(); iterator.hasNext();) {
            ReferenceCommand command = (ReferenceCommand) iterator.next();
            if (command.getBranchModification().getKind() == ChangeKind.DELETION) {
                deletions.add(command);
            } else {
                others.add(command);
            }
        }
    }
    
    /**
     * Writes the commit date as the svn:date of revision 0, but only when isEmptyRepository
     * confirms there are no revisions. Hooks are switched off first on a local FSRepository. The
     * session is closed in finally even if the write fails.
     */
    private void setCreationDate(Date commitDate) throws RepoException {
        if (!isEmptyRepository()) {
            return;
        }

        SVNRepository repository = openSession();
        
        if (repository instanceof FSRepository) {
            /*
             * disable repository hooks while the creation date is set
             */
            FSRepository fsRepository = (FSRepository) repository;
            fsRepository.setHooksEnabled(false);
        }

        try {
            writeCreationDate(repository, commitDate);
        } finally {
            repository.closeSession();
        }
        
    }

    /**
     * A positive last fetched revision settles the question without a network call; otherwise the
     * repository counts as empty only when its latest revision is 0. SVNException is rethrown as
     * RepoException.
     */
    private boolean isEmptyRepository() throws RepoException {
        try {
            long lastAvailableRevision = commitInfo.getLastFetchedRevision();
            
            if (lastAvailableRevision > 0) {
                return false;
            }

            SVNRepository repository = openSession();

            long latestRevision = repository.getLatestRevision();
            return latestRevision == 0;
        } catch (SVNException e) {
            throw RepoException.wrap(e);
        }

    }
    
    /**
     * Returns the repository held by commitInfo. When a provider exists, that provider's current
     * authentication manager is installed on it first.
     */
    private SVNRepository openSession() {
        SVNRepository repository = commitInfo.getRepository();
        AuthenticationProvider authenticationProvider = authProvider;
        if (authenticationProvider != null) {
            authenticationProvider.isAuthPromptDisabled();

            repository.setAuthenticationManager(authenticationProvider.getAuthenticationManager());
        }
        return repository;
    }

    /**
     * A failure to set the property is only logged through ErrorLog and not rethrown, so the
     * commits still go ahead.
     */
    private void writeCreationDate(SVNRepository repository, Date commitDate) {
        String date = SVNDate.formatDate(commitDate, true);
        SVNPropertyValue dateValue = SVNPropertyValue.create(date);
        try {
            repository.setRevisionPropertyValue(0, "svn:date", dateValue);
        } catch (SVNException e) {
            ErrorLog.getInstance().logExceptionWithMessage(e, "Unable to update repository creation date.");
        }
    }
    
    /**
     * Commits one group and then, in this order: stores the new revision as fetchRevision, records
     * metadata for every command in the group, applies the reference updates if enabled, and makes
     * commitInfo fetch up to that revision if enabled.
     */
    public SVNCommitInfo commit(String commitMessage, String commitAuthor, Date commitDate, CommandSetHolder meta) throws RepoException {
        SVNCommitInfo commitInfo = commitWith(commitMessage, commitAuthor, commitDate, meta);
        long revision = commitInfo.getNewRevision();

        // This is set before any recording, so the next group's buildCommit forces this revision
        // even if a later step throws.
        setFetchRevision(revision);
        
        recordRevisionOf(meta, revision);
        
        if (shouldApply()) { 
            processMeta(meta);
        }
        
        if (shouldStoreRevision()) {
            ensureRevision(revision);
        }
        
        return commitInfo;
    }
    
    private SVNCommitInfo commitWith(String message, String author, Date date, CommandSetHolder commitMeta) throws RepoException {
        // The author is cleaned of control characters before it is used both to pick the
        // authentication realm and as the commit's author property.
        String formattedAuthor = stripControlChars(author);
        
        applyAuthentication(repoContext, formattedAuthor);
        
        CommitOperation commitFactory = buildCommit(message, formattedAuthor, clampDate(date), commitMeta);
        commitFactory.perform(progressMonitor);
        
        SVNCommitInfo info = commitFactory.getCommitInfo();
        
        return info;        
    }
    
    /**
     * When updateRealm reports a changed realm, the repository pool is disposed, so that sessions
     * opened with the old realm are not reused. The fresh authentication manager is then set on
     * the pool in either case.
     */
    private void applyAuthentication(RepoContext context, String author) {
        if (authProvider == null) {
            return;
        }
        
        boolean realmChanged = authProvider.updateRealm(author);
        ISVNAuthenticationManager freshAuthManager = authProvider.getAuthenticationManager();
        
        ISVNRepositoryPool repositoryPool = context.getObjectCache().getPool();
        if (realmChanged) {
            repositoryPool.dispose();
        }
        repositoryPool.setAuthenticationManager(freshAuthManager);
    }
    
    /**
     * The main command is recorded first, then each grouped command; a null set means the group
     * has only its main command.
     */
    private void recordRevisionOf(CommandSetHolder commitMeta, long newCommitRevision) throws RepoException {
        ReferenceCommand command = commitMeta.getCommand();
        recordCommand(command, newCommitRevision);
        
        Set commands = commitMeta.getCommands();
        if (commands == null) {
            return;
        }
        
        for (Iterator iterator = commands.iterator(); iterator.hasNext();) {
            ReferenceCommand subCommand = (ReferenceCommand) iterator.next();
            recordCommand(subCommand, newCommitRevision);
        }
    }
    
    /**
     * When the command has a target id, this adds a node for (uuid, ref, revision, id) if enabled.
     * If enabled, it also saves a BranchLocator built from the root URL plus the branch path, but
     * only when none exists for that id yet. It then appends a RevisionInfo. A removed ref has no
     * target id, so only an entry with the zero id is added. Commands whose ref maps to no branch
     * are skipped.
     */
    private void recordCommand(ReferenceCommand command, long newCommitRevision) throws RepoException {
        ObjectRef newId = command.getReferenceModification().getTo();
        if (newId != null) {
            String uuid = commitInfo.getUuid();
            Branch branch = branchOfRef(command.getBranch());
            if (branch != null) {
                String refName = branch.toRef().getName();
                MetadataStorage metadata = repoContext.getRevisionIndex();
                if (shouldRecordNodes()) { 
                    metadata.createNode(uuid, refName, newCommitRevision, newId);
                }
                
                if (shouldRecordObjects()) { 
                    BranchLocator info = metadata.loadCommit(newId);
                    // An existing locator is kept, so the first revision recorded for a commit id
                    // wins over later ones.
                    if (info == null) {
                        SvnUrl remoteUrl = commitInfo.getRemoteConfig().getRootUrl();
                        SvnUrl branchLocation = remoteUrl.appendPath(branch.getPath());
                        info = new BranchLocator(branchLocation, newCommitRevision, uuid);
                        metadata.saveCommit(newId, info);
                    }
                }

                recordEntry(refName, newCommitRevision, newId);
            }
        } else {
            Branch branch = branchOfRef(command.getBranch());
            if (branch != null) {
                recordEntry(branch.toRef().getName(), newCommitRevision, ObjectRef.zero());
            }
        }
    }    
    
    /**
     * Entries are appended to the caller's list in recording order; a null list turns this into a
     * no-op.
     */
    private void recordEntry(String refName, long newCommitRevision, ObjectRef commitId) {
        List revisionEntries = entries();
        if (revisionEntries != null) { 
            RevisionInfo info = new RevisionInfo(refName, newCommitRevision, commitId);
            revisionEntries.add(info);
        }
    }
    
    /**
     * Applies the main command first and then the grouped commands, matching the order used by
     * recordRevisionOf.
     */
    private void processMeta(CommandSetHolder meta) throws RepoException {
        ReferenceCommand command = meta.getCommand();
        processCommand(command);
        
        Set commands = meta.getCommands();
        if (commands == null) {
            return;
        }
        
        for (Iterator iterator = commands.iterator(); iterator.hasNext();) {
            ReferenceCommand subCommand = (ReferenceCommand) iterator.next();
            processCommand(subCommand);
        }
    }
    
    /**
     * DELETION may first point the resolved branch name at the source id, then deletes the local
     * ref. REPLACEMENT may do the same branch update, then updates the ref to the target id, and
     * through the fall-through updates it to the target id again. CREATION and MODIFICATION only
     * update the ref to the target id. Any other kind throws IllegalStateException.
     */
    private void processCommand(ReferenceCommand command) throws RepoException {
        FileChange branchModification = command.getBranchModification();
    
        switch (branchModification.getKind()) { 
            case DELETION:
                handleCreateBranch(command);
                removeNode(command);
                break;

            case REPLACEMENT:
                handleCreateBranch(command);
                addOrUpdateNode(command);
                // fall through
                
            case CREATION:
            case MODIFICATION:
                addOrUpdateNode(command);
                break;

            default:
                throw new IllegalStateException();
        }
    }
    
    /**
     * Acts only when the reference modification is in CREATE state. The branch name is resolved
     * through revisionResolver at the branch's last fetched revision, and that name is set to the
     * command's from id; an unmapped ref makes this a no-op.
     */
    private void handleCreateBranch(ReferenceCommand command) throws RepoException {
        if (!isCreateState(command)) {
            return;
        }

        ObjectRef id = sourceIdOf(command);
        
        BranchName branch = branchOf(command);
        
        if (branch != null) { 
            updateRef(branch, id);
        }
    }
    
    private boolean isCreateState(ReferenceCommand command) {
        return command.getReferenceModification().getCreation() == CreationState.CREATE;
    }
    
    private void addOrUpdateNode(ReferenceCommand command) throws RepoException {
        Branch branch = branchOfRef(command.getBranch());
        if (branch != null) {
            updateRef(branch.toRef(), targetIdOf(command));
        }
    }

    private void removeNode(ReferenceCommand command) throws RepoException {
        Branch branch = branchOfRef(command.getBranch());
        if (branch != null) { 
            deleteRef(branch.toRef());
        }
    }
    
    /**
     * The to id of the reference modification, passed through Check.requireNonNull before it is
     * used as a ref target.
     */
    private ObjectRef targetIdOf(ReferenceCommand command) {
        ObjectRef id = command.getReferenceModification().getTo();
        
        return Check.requireNonNull(id);
    }

    private ObjectRef sourceIdOf(ReferenceCommand command) {
        ObjectRef id = command.getReferenceModification().getFrom();
        
        return Check.requireNonNull(id);
    }

    /**
     * Returns null for an unmapped ref. Otherwise it resolves the name against the remote branch
     * layout at the revision that revisionOf found.
     */
    private BranchName branchOf(ReferenceCommand command) throws RepoException {
        long revision = revisionOf(command);
        Branch branch = branchOfRef(command.getBranch());
        if (branch == null) {
            return null;
        }
        return revisionResolver.resolve(layout(), branch, revision);
    }
    
    private Layout layout() {
        return commitInfo.getRemoteConfig().getBranchConfig();
    }
    
    /**
     * 0 is returned for an unmapped ref; branchOf checks for that case on its own and returns null
     * before the value is used.
     */
    private long revisionOf(ReferenceCommand command) throws RepoException {
        Branch branch = branchOfRef(command.getBranch());
        if (branch != null) {
            return revisionOfBranch(branch);
        } else {
            return 0;
        }
    }

    private long revisionOfBranch(Branch branch) throws RepoException {
        long revision = commitInfo.getRevisionInfo(branch.toRef()).getLastRevision();
        return revision;
    }

    private void updateRef(BranchName branch, ObjectRef newId) throws RepoException {
        RefUpdateOp.updateRef2(repoContext, branch, newId, true);
    }
    
    private void deleteRef(BranchName branch) throws RepoException {
        RefUpdateOp.deleteRef(repoContext, branch);
    }
    
    /**
     * Delegates to commitInfo with the revision just committed, when shouldStoreRevision allows
     * it.
     */
    private void ensureRevision(long revision) throws RepoException {
        commitInfo.ensureFetchedRevision(revision);
    }
    
    /**
     * Commands are grouped per mapped Branch, and each group's adjacent commands are merged. The
     * groups live in a HashMap, so the output lists them in hash order of their keys, not in input
     * order. Order inside a group is kept. All commands with an unmapped ref share the null key.
     */
    private List mergeByPath(List commands) {
        List result = new ArrayList();
        
        /*
         * group the commands by branch and merge adjacent commands within each group
         */
        Map mergeableCommands = groupCommandsByBranch(commands);
        
        for (Iterator iterator = mergeableCommands.keySet().iterator(); iterator.hasNext();) {
            Branch branch = (Branch) iterator.next();
            List branchCommands = (List) mergeableCommands.get(branch);
            
            List mergedBranchCommands = mergeAdjacent(branchCommands);
            result.addAll(mergedBranchCommands);
        }

        return result;
        
    }

    /**
     * Each command is merged into the running result, so mergeability is checked against what has
     * been merged so far. Example: for [A, B, C], if A merges with B but AB does not merge with C,
     * the result is [AB, C]. An empty input gives an empty list.
     */
    private List mergeAdjacent(List commands) {
        List result = new ArrayList();
        ReferenceCommand previous = null;

        for (Iterator iterator = commands.iterator(); iterator.hasNext();) {
            ReferenceCommand current = (ReferenceCommand) iterator.next();
            if (previous == null) {
                previous = current; 
            } else {
                if (previous.isMergeableWith(current)) {
                    previous = previous.merge(current);
                } else {
                    result.add(previous);
                    previous = current;
                }
            }
        }

        if (previous != null) {
            result.add(previous);
        } 

        return result;
    }
    
    /**
     * Only the main command's tree ends and branch drive the commit. Grouped commands take part
     * only through the extra paths. commitWith runs the operation and then reads its commit info.
     */
    private CommitOperation buildCommit(String message, String author, Date commitDate, CommandSetHolder commandSet) throws RepoException {
        ReferenceCommand command = commandSet.getCommand();

        TreeModification changeEnds = command.getTreeModification();
        FileChange fileChange = command.getBranchModification();
        
        // The operation receives the tree ids of the old and new ends, the branch the commit
        // targets, and the parent revision picked by the lookup mode.
        CommitOperation commitFactory = new CommitOperation(repoContext, commitInfo, 
                sourceId(changeEnds), targetId(changeEnds),
                resolveBranch(command),
                resolveParentRevision(commandSet));

        // Replace mode needs both a created or replaced branch and NONE tree ends. allowReplace
        // below depends on the kind alone.
        commitFactory.setReplaceMode(isAddedFromAbsent(changeEnds, fileChange));

        // Delete mode is set for DELETION only, so a delete group commits the removal of the
        // branch.
        commitFactory.setDeleteMode(isDeletion(fileChange));
 
        // For creation and replacement the copy source is the command's own mapped branch and the
        // target is the modification's target; resolveBranch and resolveCopySource swap these
        // roles for every other kind.
        commitFactory.setCopySource(resolveCopySource(command));
        commitFactory.setAllowReplace(fileChange.getKind() == ChangeKind.REPLACEMENT);
        
        // The explicit revision comes straight from the branch modification.
        commitFactory.setExplicitRevision(fileChange.getRevision());
        
        commitFactory.setCheckMoves(checkMoves);

        // Line endings in the message are normalized; see formatLogMessage.
        commitFactory.setLogMessage(formatLogMessage(message));
        // The author and the auth strategy are set together, and only when author setting is
        // enabled; with null options the strategy is FSFS_BASIC_AUTH_MANAGER.
        if (shouldSetAuthor()) { 
            commitFactory.setAuthor(author);
            commitFactory.setAuthStrategy(authStrategy());
        }
        
        // The clamped date and the timing of revision properties are set together; with null
        // options the timing is FSFS_WITHIN_TRANSACTION.
        if (shouldSetDate()) { 
            commitFactory.setCommitDate(commitDate);
            commitFactory.setRevPropTiming(transactionMode());
        }
        
        commitFactory.setCommitHandler(command.getMergeInfoUpdate());
        
        // Extra paths are the branch paths of the grouped commands, or null when the group has
        // none; see collectBranchSet.
        commitFactory.setExtraPaths(collectBranchSet(commandSet));
        
        // The listener is a RepositoryHooksConfigurer bound to this processor.
        commitFactory.setCommitMode(createListener());

        commitFactory.setMultiRevision(true);

        commitFactory.setDetectCopies(true);

        // An empty commit is not aborted, and a conflict is not retried here; retries go only
        // through the RetryBudget below.
        commitFactory.setAbortIfEmpty(false);
        commitFactory.setRetryOnConflict(false);

        // With null options the handler chain gets EventListener.NOOP.
        commitFactory.createCommitHandlerChain(eventListener());

        // With null options the budget is RetryBudget.of(1).
        commitFactory.setRetryPolicy(RetryBudget.of(retryCount()));

        // This is the revision of the previous commit from this processor, or -1 before the first
        // one (unless setFetchRevision was called).
        commitFactory.setForcedRevision(fetchRevision);
        
        return commitFactory;
    }
    
    /**
     * METADATA_OF_PARENTS derives the parent from recorded revisions of the old commit ids.
     * LATEST_REVISION, and any other mode through default, takes commitInfo's latest revision.
     */
    private long resolveParentRevision(CommandSetHolder commandSet) throws RepoException {
        long parentRevision = 0;
        
        LookupMode lookupMode = lookupMode(); 
        switch (lookupMode) {
            case METADATA_OF_PARENTS:
                parentRevision = maxParentRevision(commandSet);
                break;
                
            case LATEST_REVISION:
            default: 
                parentRevision = latestRevision();
                break;
        }
        
        return parentRevision;
    }
    
    /**
     * Takes the highest recorded revision of the from ids over the main command and the grouped
     * commands. Example: the main from id is recorded at 10 and 15, and a grouped command's from
     * id at 20, so the result is 20. When no from id or no match is found, the -1 sentinel falls
     * back to the latest revision.
     */
    private long maxParentRevision(CommandSetHolder commandSet) throws RepoException {
        long revision = -1;
        ReferenceCommand command = commandSet.getCommand();
        ObjectRef oldId = command.getReferenceModification().getFrom();
        if (oldId != null) { 
            long parentRevision = latestRevisionFor(command, oldId);
            revision = parentRevision;
        }
        Set commands = commandSet.getCommands();
        if (commands != null) { 
            for (Iterator iterator = commands.iterator(); iterator.hasNext();) {
                ReferenceCommand record = (ReferenceCommand) iterator.next();
                oldId = record.getReferenceModification().getFrom();
                if (oldId != null) { 
                    long parentRevision = latestRevisionFor(record, oldId);
                    revision = Math.max(revision, parentRevision);
                }
            }
        }
        if (revision == -1) {
            revision = latestRevision();
        }
        
        return revision;
    }

    /**
     * Scans every metadata entry of the branch over the full revision range and keeps the highest
     * revision whose commit id equals oldId. The result is -1 when nothing matches or the branch
     * is unmapped. The branch comes from resolveBranch, so for creation and replacement it is the
     * modification's target.
     */
    private long latestRevisionFor(ReferenceCommand command, ObjectRef oldId) throws RepoException {
        long parentRevision = -1;
        Branch branch = resolveBranch(command);
        if (branch != null) {
            MetadataStorage metadata = repoContext.getRevisionIndex();
            String uuid = commitInfo.getUuid();
            String refName = branch.toRef().getName();
            
            List revisions = metadata.listEntries(uuid, refName, new CommitRange(0L, RuleMode.INCLUDING, Long.MAX_VALUE, RuleMode.INCLUDING, Long.MAX_VALUE));
            for (Iterator iterator = revisions.iterator(); iterator.hasNext();) {
                RevisionInfo info = (RevisionInfo) iterator.next();
                ObjectRef commitId = info.getCommitId();
                if (commitId.equals(oldId)) {
                    long revision = info.getRevision();
                    if (parentRevision < revision) {
                        parentRevision = revision;
                    }
                }
            }
        }
        return parentRevision;
    }

    /**
     * \r\n is listed before the single \r, so a CRLF pair matches as one line end and becomes one
     * \n.
     */
    private static final Pattern NEWLINE_PATTERN = Pattern.compile("(\r\n|\r|\n|\n\r)");
    
    /**
     * The message is normalized by BranchResolver, all line ends become \n, and then
     * EscapeUtil.stripTrailingEol runs. Example for the replacement step: "a\r\nb\rc" becomes
     * "a\nb\nc".
     */
    private static String formatLogMessage(String logMessage) {
        logMessage = BranchResolver.normalizeMessage(logMessage);
        Matcher matcher = NEWLINE_PATTERN.matcher(logMessage);
        logMessage = logMessage != null ? matcher.replaceAll("\n") : "";
        
        logMessage = EscapeUtil.stripTrailingEol(logMessage);
        
        return logMessage;
    }
    
    private String stripControlChars(final String commitAuthor) {
        if (commitAuthor == null) {
            return null;
        }
    
        StringBuilder commitAuthorBuilder = new StringBuilder(commitAuthor.length());
        
        for (int i = 0; i < commitAuthor.length(); i++) {
            char ch = commitAuthor.charAt(i);
            if (!SVNEncodingUtil.isASCIIControlChar(ch)) {
                commitAuthorBuilder.append(ch);
            }
        }
        
        return commitAuthorBuilder.toString();
    }

    /**
     * The date is returned as given when ignoreRepoDate is set, when it is null, or when the
     * latest revision has no svn:date. Otherwise it must be strictly later than that date, or the
     * repository date is used instead. Example: a commit date of 10:00 against a latest revision
     * at 10:05 becomes 10:05, and an equal date also becomes the repository date.
     */
    private Date clampDate(Date date) throws RepoException {
        if (ignoreRepoDate) {
            return date;
        }
        
        if (date == null) {
            return null;
        }
        
        Date creationDate = latestRepositoryDate();

        if (creationDate == null) { 
            return date;
        }

        boolean commitAfterInit = date.compareTo(creationDate) > 0;

        if (commitAfterInit) { 
            return date;
        }

        /*
         * keep the new revision from dating before the latest revision of the repository
         */
        return creationDate;
    }
    
    /**
     * For creation and replacement the target is the modification's target branch; for every other
     * kind it is the mapped branch of the command's ref.
     */
    private Branch resolveBranch(ReferenceCommand command) {
        FileChange branchModification = command.getBranchModification();
        Branch copySource = null;
        switch (branchModification.getKind()) { 
            case REPLACEMENT:
            case CREATION:
                copySource = branchModification.getTarget();
                break;
                
            default:
                copySource = branchOfRef(command.getBranch());
                break;
        }
        return copySource;
    }

    private Branch resolveCopySource(ReferenceCommand command) {
        FileChange branchModification = command.getBranchModification();
        Branch copySource = null;
        switch (branchModification.getKind()) { 
            case REPLACEMENT:
            case CREATION:
                copySource = branchOfRef(command.getBranch());
                break;
                
            default:
                copySource = branchModification.getTarget();
                break;
        }
        return copySource;
    }
    
    /**
     * A null old end means there is no source tree, and the zero id is passed on unchanged. Any
     * other id is looked up as a commit, and its tree id is returned.
     */
    private ObjectRef sourceId(TreeModification changeEnds) throws RepoException {
        ObjectRef oldId = changeEnds.getOld();
        if (oldId == null) {
            return null;
        }
        if (oldId.equals(ObjectRef.zero())) { 
            return ObjectRef.zero();
        }
        ObjectRef oldCommit = repoContext.findTreeOfCommit(oldId);
        return oldCommit;
    }
    
    /**
     * Unlike sourceId, the new end is not checked for null before equals is called on it.
     */
    private ObjectRef targetId(TreeModification changeEnds) throws RepoException {
        ObjectRef newId = changeEnds.getNew();
        if (newId.equals(ObjectRef.zero())) {
            return ObjectRef.zero();
        }
        ObjectRef newCommit = repoContext.findTreeOfCommit(newId);
        return newCommit;
    }

    /**
     * Both conditions are needed: the kind must be creation or replacement, and the tree
     * modification must be the NONE instance itself, compared by identity.
     */
    private boolean isAddedFromAbsent(TreeModification changeEnds, FileChange fileChange) {
        return (fileChange.getKind() == ChangeKind.CREATION || fileChange.getKind() == ChangeKind.REPLACEMENT) && changeEnds == TreeModification.NONE;
    }

    private boolean isDeletion(FileChange fileChange) {
        return fileChange.getKind() == ChangeKind.DELETION;
    }
    
    private long latestRevision() throws RepoException {
        return commitInfo.getLatestRevision();
    }
    
    /**
     * An empty set is treated like null, so no extra paths are set. Otherwise the result holds the
     * branch path of each grouped command. Unmapped refs are skipped, and commands on the same
     * branch collapse to one path.
     */
    private Set collectBranchSet(CommandSetHolder commandSet) {
        Set currentPaths = commandSet.getCommands();
        if (currentPaths != null && currentPaths.size() == 0) {
            currentPaths = null;
        }
        if (currentPaths != null) {
            Set paths = new HashSet(currentPaths.size());
            for (Iterator iterator = currentPaths.iterator(); iterator.hasNext();) {
                ReferenceCommand currentCommand = (ReferenceCommand) iterator.next();
                RefEntry entry = currentCommand.getBranch();
                Branch branch = branchOfRef(entry);
                if (branch != null) {
                    paths.add(branch.getPath());
                }
            }
            currentPaths = paths;
        }
        return currentPaths;
    }
    
    /**
     * Commands keep their input order inside each list, and refs with no mapped branch are grouped
     * under the null key.
     */
    private Map groupCommandsByBranch(List commands) {
        Map branchesToCommands = new HashMap();
        
        for (Iterator i = commands.iterator(); i.hasNext();) {
            ReferenceCommand command = (ReferenceCommand) i.next();
            RefEntry refEntry = command.getBranch();
            Branch branch = branchOfRef(refEntry);
            
            List commandSet = (List) branchesToCommands.get(branch);
            if (commandSet == null) {
                commandSet = new ArrayList();
                branchesToCommands.put(branch, commandSet);
            }
            commandSet.add(command);
        }
        
        return branchesToCommands;
    }
    
    /**
     * Maps a ref in two steps: first the fetch binding of the ref, then the mapping's spec for
     * that binding's path. It returns null if the entry is null or if either step finds nothing.
     */
    private Branch branchOfRef(RefEntry entry) {
        if (entry == null) {
            return null;
        }
        Branch binding = repositoryContext.findFetchBinding(entry.getRef());
        if (binding == null) {
            return null;
        }
        Branch branch = repositoryContext.getMapping().findSpecForBranchPath(binding.getPath());
        return branch;
    }
    
    private RepositoryListener createListener() {
        return new RepositoryHooksConfigurer(this);
    }
    
    /**
     * Uses an uncached repository so the date is read fresh, and closes its session in finally.
     * SVNException is wrapped in RepoException.
     */
    private Date latestRepositoryDate() throws RepoException {
        SVNRepository repository = commitInfo.getUncachedRepository();
        try {
            return readCreationDate(repository);
        } catch (SVNException e) {
            throw RepoException.wrap(e);
        } finally {
            repository.closeSession();
        }
    }
    
    /**
     * Reads svn:date from the latest revision's properties and parses it; returns null when that
     * property is missing.
     */
    public static Date readCreationDate(SVNRepository repository) throws SVNException {
        long latestRevision = repository.getLatestRevision();
        SVNProperties properties = repository.getRevisionProperties(latestRevision, null);
        String creationDate = properties.getStringValue("svn:date");
        if (creationDate == null) {
            return null;
        }
        return SVNDate.parseDate(creationDate);
    }

    /**
     * Public so that a caller can set the revision forced on the next commit; commit() also sets
     * it after each commit.
     */
    public void setFetchRevision(long revision) {
        this.fetchRevision = revision;
    }

    private List entries() {
        return revisionEntries;
    }
    
    /**
     * This and the other should* checks return true when options is null, so every step runs by
     * default.
     */
    private boolean shouldRecordObjects() {
        return options == null || options.recordObjects(); 
    }

    private boolean shouldRecordNodes() {
        return options == null || options.recordNodes(); 
    }
    
    private boolean shouldApply() {
        return options == null || options.applyChanges();
    }

    private boolean shouldStoreRevision() {
        return options == null || options.storeRevision();
    }
    
    private boolean shouldSetCreationDate() {
        return options == null || options.creationDateEnabled();
    }

    private boolean shouldSetAuthor() {
        return options == null || options.authorEnabled();
    }

    private boolean shouldSetDate() {
        return options == null || options.dateEnabled();
    }

    /**
     * These getters return a fixed default when options is null and otherwise defer to options;
     * the retry count defaults to 1.
     */
    private TransactionMode transactionMode() {
        return options == null ? TransactionMode.FSFS_WITHIN_TRANSACTION : options.transactionMode();
    }

    private AuthStrategy authStrategy() {
        return options == null ? AuthStrategy.FSFS_BASIC_AUTH_MANAGER : options.authStrategy();
    }
    
    private EventListener eventListener() {
        return options == null ? EventListener.NOOP : options.eventListener();
    }
    
    private LookupMode lookupMode() {
        return options == null ? LookupMode.LATEST_REVISION : options.lookupMode();
    }
    
    private int retryCount() {
        return options == null ? 1 : options.retryCount();
    }
    
    /**
     * Unlike the should* checks, both of these modes are off when options is null.
     */
    final boolean isCompactMode() {
        return options != null && options.isCompact();
    }

    final boolean isLenientMode() {
        return options != null && options.isLenient();
    }
}

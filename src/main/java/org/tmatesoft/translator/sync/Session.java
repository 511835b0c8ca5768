/*
 * Runs a single synchronization of the Git-Subversion mirror in gitDir. Setters configure the
 * session, and synchronize fills in defaults and opens the context without authentication. It then
 * builds a sync plan from the single remote's trunk, branches, tags and extra refs, reopens the
 * repository and installs a Git-notes revision index. Finally it runs a root-level layout fetch.
 * The context is closed on every exit, and when the fetch sets the shared flag, the gc step runs
 * on gitDir afterwards.
 */
package org.tmatesoft.translator.sync;

import app.errors.CancelException;
import app.errors.RepoException;
import app.repo.ops.Branch;
import app.repo.ops.BranchName;
import app.repo.ops.EntryKind;
import app.repo.ops.GitSvnContext;
import app.repo.ops.LayoutFetcher;
import app.repo.ops.ProgressMonitor;
import app.soldevel.BranchEntry;
import app.soldevel.Layout;
import app.soldevel.RepoContext;
import app.author.LogOptions;
import app.bridge.fetch.CommitPolicy;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.tmatesoft.translator.logging.ErrorLog;
import org.tmatesoft.translator.util.FileTranslationException;
import org.tmatesoft.translator.util.FileUtils;
import org.tmatesoft.translator.util.InternalException;
import org.tmatesoft.translator.util.TranslatorException;

public class Session {

    public static void main(String[] args) {
    }

    private File gitDir;
    private LogOptions logger;
    private RevisionListener listener;
    private CommandContext cancelCheck;

    public Session() {
    }

    public File getGitDir() {
        return gitDir;
    }

    public void setGitDir(File gitDir) {
        this.gitDir = gitDir;
    }

    public LogOptions getLogger() {
        return logger;
    }

    public void setLogger(LogOptions logger) {
        this.logger = logger;
    }

    public RevisionListener getListener() {
        return listener;
    }

    public void setListener(RevisionListener listener) {
        this.listener = listener;
    }

    public CommandContext getCancelCheck() {
        return cancelCheck;
    }

    public void setCancelCheck(CommandContext cancelCheck) {
        this.cancelCheck = cancelCheck;
    }

    /**
     * gitDir is the only required setting. Logger, cancel check and listener get defaults here, so
     * the steps after this never see them null.
     */
    private void applyDefaults() throws TranslatorException {
        if (gitDir == null) {
            throw TranslatorException.createFormatted("Git directory is not specified");
        }
        if (logger == null) {
            logger = new AuthorEmailMapper();
        }
        if (cancelCheck == null) {
            cancelCheck = CommandContext.NONE;
        }
        if (listener == null) {
            listener = RevisionListener.DEFAULT;
        }
    }

    public void synchronize() throws TranslatorException {
        applyDefaults();
        // The one-element array lets the flagger created in configureFetch set a result that is
        // read here after the context is closed.
        boolean[] sw = new boolean[1];
        GitSvnContext context = null;
        sw[0] = false;
        try {
            context = GitSvnContext.open(gitDir, new NoAuthProvider(), null);
            RepoContext repo = context.getRepository();
            // The plan is built from the layout before the repository is reopened and given its
            // revision index.
            RepositoryContext plan = buildSyncPlan(repo);
            repo.reopen();
            repo.setRevisionIndex(new GitNotesMetadataStorage(repo, listener));
            configureFetch(context, plan, sw);
        } catch (CancelException e) {
            ErrorLog.getInstance().logException(e);
            throw new InternalException(e, e.getMessage());
        } catch (RepoException repo) {
            throw TranslatorException.createFromCause(repo);
        } finally {
            if (context != null) {
                context.closeRepository();
            }
        }
        // gc runs only after closeRepository, so the repository is not in use during it.
        if (sw[0]) {
            removeGitDir();
        }
    }

    /**
     * Sets up a root-level fetch with no change lists, no stop on copy and no property or branch
     * filter. It reads from start revision -1 up to the minimal root revision in the Subversion
     * state. Merges are not ignored, but the merge policy is never to commit them. Revisions
     * resolve through AtticRefResolver over the plan, and perform is driven by a progress monitor
     * built from cancelCheck.
     */
    private void configureFetch(GitSvnContext context, RepositoryContext plan, boolean[] sw) throws RepoException {
        LayoutFetcher fetcher = context.layoutFetcher(EntryKind.ROOT);
        fetcher.setIncludeChanges(false);
        fetcher.setStopOnCopy(false);
        fetcher.setProperty((BranchName) null);
        fetcher.setFilter((Branch) null);
        fetcher.setStartRevision(-1L);
        fetcher.setLogOptions(logger);
        fetcher.setRevisionResolver(new AtticRefResolver(plan));
        fetcher.setMergeHandler(CommitPolicy.NEVER_COMMIT);
        fetcher.setSettings(new EveryNthFlagger(this, sw));
        fetcher.setIgnoreMerges(false);
        fetcher.setEndRevision(context.getRepository().getSvnState().getMinimalRevision(EntryKind.ROOT));
        fetcher.setIncludeRoot(true);
        fetcher.perform(createCallback(cancelCheck));
    }

    /**
     * Requires exactly one Subversion entry, mappings for trunk, branches and tags, and at least
     * one extra ref. The first extra ref serves as the shelves, and any further ones join the
     * branches.
     */
    private RepositoryContext buildSyncPlan(RepoContext repo) throws FileTranslationException {
        Collection remotes = repo.getSvnLayout().getRemotes();
        if (remotes.size() == 0) {
            throw new FileTranslationException(gitDir, "Invalid git repository configuration: no svn repository specified");
        }
        if (remotes.size() != 1) {
            throw new FileTranslationException(gitDir, "Invalid git repository configuration: multiple svn repositories synchronized");
        }
        // With exactly one remote, its branch layout is the only source of the plan.
        Layout layout = ((BranchEntry) remotes.iterator().next()).getBranchConfig();

        Collection extraRefs = layout.getExtraRefs();
        if (layout.getTrunk() == null) {
            throw new FileTranslationException(gitDir, "Invalid git repository configuration: no trunk mapping specified");
        }
        if (layout.getBranches() == null) {
            throw new FileTranslationException(gitDir, "Invalid git repository configuration: no branches mapping specified");
        }
        if (layout.getTags() == null) {
            throw new FileTranslationException(gitDir, "Invalid git repository configuration: no branches mapping specified");
        }
        if (extraRefs == null || extraRefs.size() < 1) {
            throw new FileTranslationException(gitDir, "Invalid git repository configuration: no shelves mapping specified");
        }
        // For example, extra refs [s1, s2, s3] give shelves s1 and branches [the branches mapping,
        // s2, s3]. The copy is needed because the first element is removed.
        Branch shelves = (Branch) layout.getExtraRefs().iterator().next();
        List moreShelves = new ArrayList(layout.getExtraRefs());
        moreShelves.remove(0);

        // The singleton list is wrapped in an ArrayList because further refs are added to it
        // below, while tags stay an immutable single-element list.
        List<Branch> branches = new ArrayList<Branch>(Collections.singletonList(layout.getBranches()));
        List<Branch> tags = Collections.singletonList(layout.getTags());
        for (Branch bindingsShelf : (List<Branch>)moreShelves) {
            branches.add(bindingsShelf);
        }
        return new RepositoryContext(null, layout.getTrunk(), branches, shelves, tags);
    }

    /**
     * The monitor built here is what perform uses, so cancellation requests reach the fetch
     * through cancelCheck.
     */
    private ProgressMonitor createCallback(final CommandContext cancelCheck) {
        return new OperationListener(this, cancelCheck);
    }

    private void removeGitDir() {
        FileUtils.runGitGc(gitDir);
    }

}

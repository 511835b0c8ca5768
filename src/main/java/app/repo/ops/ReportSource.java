/*
 * Resolves HEAD to a commit and finds the svn remote and branch that commit was fetched from. It
 * then runs an svn status report at that commit's revision over the whole branch tree. A
 * ReporterBaton bound to this operation drives the report, and the resulting edits go to a
 * GitignoreWriter wrapped in an ExceptionMappingEditor.
 */
package app.repo.ops;

import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.io.SVNRepository;

import app.soldevel.BranchEntry;
import app.soldevel.BranchSyncState;
import app.soldevel.Check;
import app.soldevel.CommitInfo;
import app.soldevel.RepoContext;
import app.bridge.fetch.ExceptionMappingEditor;
import app.errors.RepoException;

/**
 * Runs an svn status report for the remote branch that HEAD is based on.
 */
public class ReportSource extends AbstractOperation
{
    private final BranchName head = BranchName.HEAD;

    public ReportSource(RepoContext app)
    {
        super(app);
    }

    @Override
    public void execute(ProgressMonitor monitor)
            throws RepoException
    {
        ObjectRef blob = repo.resolveBlob(head);

        BranchSyncState view = repo.openCommitView(blob);
        view.fetchCommit();

        // HEAD must point at a commit that came from svn; otherwise no remote can be derived.
        if (view.hasNoCommit())
            throw new RepoException("Impossible to detect remote by given ref " + head);

        BranchEntry r = view.requireRemote();

        CommitInfo info = repo.openRemote(r);

        SVNRepository handle = info.getRepositoryForBranch(view.getBranch(), true);

        long revision = view.getRevision();

        ReporterBaton handler = new ReporterBaton(this);
        ExceptionMappingEditor statusHandler = new ExceptionMappingEditor(new GitignoreWriter(repo));

        try
        {
            // The empty path and infinite depth cover the branch root and everything below it, at
            // the revision recorded for HEAD's commit.
            handle.status(revision, "", SVNDepth.INFINITY, handler, statusHandler);
        }
        catch (SVNException ex1)
        {
            throw RepoException.wrap(ex1);
        }
    }

    @Override
    protected void prepare()
    {
        Check.requireNonNull(head);
    }

}

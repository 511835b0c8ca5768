/*
 * Decision hook that FetchEditor consults only when a revision's tree matches its single parent,
 * to choose between writing a new commit and reusing that parent as the branch tip.
 */
package app.bridge.fetch;

import app.soldevel.CommitInfo;
import app.soldevel.LogEntry;
import app.soldevel.RepoContext;
import app.repo.ops.Branch;

import java.util.List;

public interface CommitPolicy
{
    boolean shouldCommit(final RepoContext session, final CommitInfo context, final Branch branch, final LogEntry revisionInfo, final List parents, boolean onBranch);

    public CommitPolicy ALWAYS_COMMIT = new AcceptAllCheck();
    public CommitPolicy IF_CHANGED    = new RejectAllCheck();
    public CommitPolicy NEVER_COMMIT  = new AcceptUnlessFlag();
}

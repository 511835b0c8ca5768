/*
 * Reports the sync state of each mapped ref to a SyncCallback. execute stops with an info log when
 * no svn remotes are configured. Otherwise each ref from listMappedRefs is resolved to its commit,
 * filtered by the forceRemote, includeLocal and mergeMode settings, and described in at most one
 * onSync call. prepare rejects a null sink.
 */
package app.repo.ops;

import java.util.Collection;

import app.soldevel.BranchEntry;
import app.soldevel.BranchSyncState;
import app.soldevel.Check;
import app.soldevel.Layout;
import app.soldevel.RepoContext;
import app.errors.RepoException;

public class RemoteFetchTask extends AbstractOperation {
  private EntryKind mergeMode = EntryKind.DEFAULT;
  private SyncCallback reportSink = SyncCallback.DEFAULT;
  private boolean forceRemote = false;
  private boolean includeLocal = true;

  public RemoteFetchTask(RepoContext db) {
    super(db);
  }

  @Override
  protected void execute(ProgressMonitor monitor) throws RepoException {
    if (repo.getSvnLayout().getRemoteNames().size() == 0) {
      Check.getLogger().info("No svn remotes found in the repository "
          + repo.getWorkingCopy().getWorkTree());
      return;
    }
    fetchRemotes(monitor);
  }

  private void fetchRemotes(ProgressMonitor monitor) throws RepoException {
    Collection<BranchName> remotes = repo.listMappedRefs();
    int progress = 0;
    for (BranchName remoteName : remotes) {
      ObjectRef checkPoint = repo.findBlob(remoteName);
      fetchRemote(remoteName, checkPoint);
      // Progress is reported before the counter increments, so with three refs the monitor sees 0,
      // 1 and 2 out of 3.
      monitor.update(progress++, remotes.size());
    }
  }

  @Override
  protected void prepare() {
    Check.requireNonNull(reportSink);
  }

  public void setForceRemote(boolean forceRemote) {
    this.forceRemote = forceRemote;
  }

  public void setIncludeLocal(boolean includeLocal) {
    this.includeLocal = includeLocal;
  }

  public void setMergeMode(EntryKind mergeMode) {
    this.mergeMode = mergeMode;
  }

  public void setReportSink(SyncCallback reportSink) {
    this.reportSink = reportSink;
  }

  /**
   * HEAD is handled only with forceRemote, and other refs only with includeLocal. With the
   * defaults (false and true), HEAD is skipped and every other ref is considered.
   */
  private void fetchRemote(BranchName remoteName, ObjectRef checkPoint)
      throws RepoException {
    boolean isMainRemote = BranchName.HEAD.equals(remoteName);
    if (isMainRemote) {
      if (!forceRemote) {
        return;
      }
    } else {
      if (!includeLocal) {
        return;
      }
    }
    BranchSyncState state = repo.openCommitView(checkPoint);
    int pendingCommits = state.countCommits();
    // A ref without a fetched svn commit is checked for consistency, and only HEAD is then
    // reported, with no branch, zero pending commits, first sync set and revision -1.
    if (state.hasNoCommit()) {
      checkRemoteConsistency(remoteName, state.getRemote());
      if (BranchName.HEAD.equals(remoteName)) {
        reportSink.onSync(null, remoteName, repo.findBlob(
            BranchName.HEAD), 0, true, null, -1, repo.isRefMapped(remoteName), false);
      }
    } else {
      BranchEntry lastRemote = state.getRemote();
      if (lastRemote == null) {
        throw new RepoException("No remote matches "
            + state.getRemoteInfo() + " (commit " + checkPoint + " of "
            + remoteName + "), check configuration of repository at "
            + repo.getWorkingCopy().getWorkTree());
      }
      EntryKind lastBranch = lastRemote.getRemoteName();
      // A null mergeMode reports refs of every remote; otherwise refs of other remotes are
      // skipped.
      if (mergeMode != null && !lastBranch.equals(mergeMode)) {
        return;
      }
      Layout lastLayout = lastRemote.getBranchConfig();

      boolean firstSync;
      // A ref counts as a first sync when the remote's layout has no spec covering it.
      firstSync = lastLayout.findSpecForPath(remoteName) == null;
      Branch branch = state.getBranch();
      Check.requireNonNull(branch);

      if (branch == null) {
        pendingCommits = 0;
      }
      long revNum = state.getRevision();
      boolean synced = repo.isRefMapped(remoteName);
      // The remote counts as relative when its revisions are recorded under another root URL
      // than the one it is read from.
      boolean relative = !lastRemote.getEffectiveUrl().equals(lastRemote.getUrlHead());

      reportSink.onSync(lastBranch, remoteName, checkPoint, pendingCommits,
          firstSync, branch, revNum, synced, relative);
    }
  }

  /**
   * Throws only when the ref has no remote but some configured remote's layout still maps it.
   */
  private void checkRemoteConsistency(BranchName fetchedRef, BranchEntry lastRemote)
      throws RepoException {
    if (lastRemote != null) {
      return;
    }
    for (BranchEntry remote : (Collection<BranchEntry>) repo.getSvnLayout().getRemotes()) {
      Layout layout = remote.getBranchConfig();

      if (layout.findSpecForPath(fetchedRef) != null) {
        throw new RepoException("Repository at "
            + repo.getWorkingCopy().getWorkTree() + " is inconsistent (remote reference \""
            + fetchedRef + "\" corresponds to SVN remote \"" + remote.getRemoteName()
            + "\", but has no fetched SVN commit). \n\n"
            + "Please re-clone the repository from scratch");
      }
    }
  }

}

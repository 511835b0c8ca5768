/*
 * Deletes a branch by running a CommitOperation in delete mode with zero object refs and a
 * "Removed branch" log message. The branch is named one of two ways. It can be a BranchName,
 * resolved through a branch view that must already be fetched and that supplies the Branch. Or it
 * can be an entry kind plus a Branch, which prepare checks are non-null. The commit is based on
 * the given expected revision, or on the remote's last fetched revision when none was given.
 */
package app.repo.ops;

import app.soldevel.BranchEntry;
import app.soldevel.BranchSyncState;
import app.soldevel.Check;
import app.soldevel.CommitInfo;
import app.soldevel.RemoteConfigs;
import app.soldevel.RepoContext;
import app.errors.RepoException;

public class BranchRemoval extends AbstractOperation {

  private final BranchName revision;

  private Branch branch;

  private final EntryKind remoteBranch;

  private final long expectedRevisionId;

  /**
   * With this constructor, branch stays null until resolveBranch fills it during execute.
   */
  public BranchRemoval(RepoContext repository, BranchName branchName) {
    super(repository);
    this.revision = branchName;
    this.branch = null;
    this.remoteBranch = null;
    this.expectedRevisionId = -1;
  }

  /**
   * Passes -1, so execute later bases the delete on the remote's last fetched revision.
   */
  public BranchRemoval(RepoContext repository, EntryKind localBranch, Branch branch) {
    this(repository, localBranch, branch, -1);
  }

  public BranchRemoval(RepoContext repository, EntryKind localBranch, Branch branch, long expectedRevisionId) {
    super(repository);
    this.remoteBranch = localBranch;
    this.branch = branch;
    this.expectedRevisionId = expectedRevisionId;
    this.revision = null;
  }

  @Override
  protected void execute(ProgressMonitor monitor) throws RepoException {
    BranchEntry branchEntry = resolveBranch(repo.getSvnLayout(), revision, remoteBranch);
    CommitInfo commitInfo = repo.openRemote(branchEntry);
    // For example, with expectedRevisionId -1 and a last fetched revision of 57, the delete commit
    // is made against 57.
    CommitOperation operation = new CommitOperation(repo, commitInfo, ObjectRef.zero(), ObjectRef.zero(), branch,
            expectedRevisionId == -1 ? commitInfo.getLastFetchedRevision() : expectedRevisionId);
    // branch is only non-null here for the name-based constructor because resolveBranch has
    // already run on the line above.
    operation.setLogMessage("Removed branch " + branch.getPath());
    operation.setDeleteMode(true);
    operation.perform(monitor);
  }

  @Override
  protected void prepare() {
    // Only the entry-kind constructors leave revision null; they must supply both the entry kind
    // and the branch up front.
    if (revision == null) {
      Check.requireNonNull(remoteBranch);
      Check.requireNonNull(branch);
    }
  }

  private BranchEntry resolveBranch(RemoteConfigs index, BranchName revision, EntryKind remoteBranch) throws RepoException {
    if (revision == null) {
      return index.getRequiredRemote(remoteBranch);
    } else {
      // Counting commits and checking that the branch was fetched come before the branch and
      // remote are read, so an unfetched branch fails before anything is deleted.
      BranchSyncState state = repo.openBranchView(revision);
      state.countCommits();
      state.checkFetched();
      this.branch = state.getBranch();
      return state.requireRemote();
    }
  }
}

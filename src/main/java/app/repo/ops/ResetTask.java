/*
 * Runs a submodule status check first, then asks the FetchOptions handler to reset the repository
 * to targetRef.
 */
package app.repo.ops;

import app.soldevel.Check;
import app.soldevel.RepoContext;
import app.errors.RepoException;

public class ResetTask extends AbstractOperation {

  private final FetchOptions handler;
  private String targetRef;

  public ResetTask(RepoContext db, FetchOptions handler) {
    super(db);
    this.handler = handler;
  }
  
  @Override
  protected void execute(ProgressMonitor monitor) throws RepoException {
    prepareCheckout();

    handler.reset(repo, targetRef);
  }

  @Override
  protected void prepare() {
    // The handler and target ref must both be non-null before execute.
    Check.requireNonNull(handler);
    Check.requireNonNull((Object) targetRef);
  }

  public void setTargetRef(String targetRef) {
    this.targetRef = targetRef;
  }

  @Override
  protected void initialize() {
    setTargetRef("");
  }

  private void prepareCheckout() throws RepoException {
    SvnSubmoduleReader submoduleTask = new SvnSubmoduleReader(repo);
    submoduleTask.setCheckStatus(true);
    
    submoduleTask.setMode(new SubmoduleCommitCheck(this));

    submoduleTask.perform(ProgressMonitor.DEFAULT);
  }
  
  /**
   * Only an OK status passes; every other StatusType fails the check.
   */
  boolean isStatusOk(SubmoduleStatus info) {
    return info.getSource() == StatusType.OK;
  }
}

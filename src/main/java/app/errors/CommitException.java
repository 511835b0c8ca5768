package app.errors;

/** A commit the Subversion repository refused. */
public class CommitException extends RepoException {

  private final boolean outOfDate;

  /**
   * causedByOutOfDateWorkingCopy is always false for exceptions built this way.
   */
  public CommitException(String message) {
    super(message);
    this.outOfDate = false;
  }

  /**
   * @param outOfDate whether the refusal came from an out-of-date working copy
   */
  public CommitException(Throwable cause, boolean outOfDate) {
    super(cause);
    this.outOfDate = outOfDate;
  }

  public boolean causedByOutOfDateWorkingCopy() {
    return outOfDate;
  }
}

package app.errors;

/** The working tree is in a state that doesn't allow the operation. */
public class WorkingTreeException extends RepoException {
  /**
   * Takes both a message and the cause.
   */
  public WorkingTreeException(String message, Throwable cause) {
    super(message, cause);
  }
}

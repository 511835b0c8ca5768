package app.errors;

/** The operation was cancelled. */
public class CancelException extends RepoException {

  /**
   * Also thrown to end a walk early, as CapturingVisitor does.
   */
  public CancelException(String message) {
    super(message);
  }
}

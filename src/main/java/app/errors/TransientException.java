package app.errors;

/** A failure that may pass when the operation is tried again, such as a network problem. */
public class TransientException extends RepoException {
  /**
   * Built only around a cause; there is no message-only form.
   */
  public TransientException(Throwable cause) {
    super(cause);
  }
}

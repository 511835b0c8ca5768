package app.errors;

/** The operation gave up and left the repository as it was. */
public class AbortException extends RepoException {

  public AbortException(String message) {
    super(message);
  }

  /**
   * The message becomes the cause's toString().
   */
  public AbortException(Throwable cause) {
    super(cause);
  }
}

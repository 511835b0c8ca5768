package app.errors;

/** An internal assertion failed. */
public class CheckFailedException extends RuntimeException {

  /**
   * Unchecked, so it needs no throws clause and passes RepoException handlers.
   */
  public CheckFailedException(String message) {
    super(message);
  }
}

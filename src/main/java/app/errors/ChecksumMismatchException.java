package app.errors;

/** Received file contents whose checksum differs from the one the server sent. */
public class ChecksumMismatchException extends RepoException {

  /**
   * Extends RepoException directly, not TransientException like ChecksumException.
   */
  public ChecksumMismatchException(String message) {
    super(message);
  }
}

/*
 * Base checked exception for failed repository operations. wrap returns an existing RepoException
 * unchanged and wraps any other throwable, keeping its message.
 */
package app.errors;

/** Failure of a repository operation. */
public class RepoException extends Exception {

  public RepoException() {
  }

  public RepoException(String message) {
    super(message);
  }

  public RepoException(Throwable cause) {
    super(cause);
  }

  public RepoException(String message, Throwable cause) {
    super(message, cause);
  }

  public static RepoException wrap(Throwable cause) {
    // Returning the same instance keeps its subclass, so callers can still catch the specific
    // type.
    if (cause instanceof RepoException) {
      return (RepoException) cause;
    }
    return new RepoException(cause.getMessage(), cause);
  }
}

package app.attributes;

import app.errors.RepoException;

/** Mis-configured attribute file. */
public class AttributeException extends RepoException {
  /** Create without details. */
  public AttributeException() {
  }

  /**
   * Create wrapping a lower-level exception.
   * @param cause  underlying exception causing this error
   */
  public AttributeException(Throwable cause) {
    // Keeps the cause for callers reporting the attribute file problem.
    super(cause);
  }

  /**
   * Create with a given message.
   * @param message  error message
   */
  public AttributeException(String message) {
    super(message);
  }
}

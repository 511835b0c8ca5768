package app.errors;

/** Data arrived with a checksum that doesn't match; sending it again may succeed. */
public class ChecksumException extends TransientException {
  /**
   * Cause only; the message is the cause's toString().
   */
  public ChecksumException(Throwable cause) {
    super(cause);
  }
}

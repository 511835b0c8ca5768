package app.errors;

/** A repository's configuration that can't be read or contradicts itself. */
public class ConfigException extends RepoException {

  public ConfigException(String message) {
    super(message);
  }

  public ConfigException(Throwable cause) {
    super(cause);
  }

  /**
   * Keeps both the given message and the cause.
   */
  public ConfigException(String message, Throwable cause) {
    super(message, cause);
  }
}

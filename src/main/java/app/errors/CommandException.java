package app.errors;

/** An external command that ended with a non-zero exit code; the message names the code. */
public class CommandException extends RepoException {

  /**
   * The exit code is not kept, so the message must carry it.
   */
  public CommandException(int exitCode, String message) {
    super(message);
  }
}

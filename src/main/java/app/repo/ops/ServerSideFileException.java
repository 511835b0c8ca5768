package app.repo.ops;

public final class ServerSideFileException extends RepoException {

  /**
   * The message quotes the given name as is.
   */
  public ServerSideFileException(String fileName) {
    super("'" + fileName + "' points to a server-side file.");
  }
}

/*
 * Repository error whose message names a file pointing to a server-side file.
 */
package app.repo.ops;

import app.errors.RepoException;

public final class ServerSideFileException extends RepoException {

  public ServerSideFileException(String fileName) {
    super("'" + fileName + "' points to a server-side file.");
  }
}

package app.errors;

import java.util.Collection;

/** A push that needs commits which other remote refs hold; the message lists those refs. */
public class PushConflictException extends RepoException {

  public PushConflictException(Collection refs) {
    // The refs print through the collection's toString, for example "[a, b]".
    super("Commits to push are shared with " + refs);
  }
}

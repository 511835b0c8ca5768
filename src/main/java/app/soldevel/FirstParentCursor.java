/*
 * Iterates commits by following only the first parent. Each next() parses the current commit's
 * body with the shared RevWalk, then moves to parent 0.
 */
package app.soldevel;

import app.svn.log.CommitCursor;
import app.errors.RepoException;

import java.io.IOException;

import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;

/**
 * Walks the first-parent history starting from the given commit.
 */
class FirstParentCursor implements CommitCursor {

  public FirstParentCursor(RevWalk walk, RevCommit commit) {
    this.walk = walk;
    this.nextCommit = commit;
  }

  @Override
  public boolean hasNext() {
    return nextCommit != null;
  }

  @Override
  public RevCommit next() throws RepoException {
    // The body is parsed before the commit is returned. If parsing fails, the IOException becomes
    // a RepoException and the cursor does not advance.
    parseCurrent();
    final RevCommit r = nextCommit;
    nextCommit = findParent();
    return r;
  }

  private void parseCurrent() throws RepoException {
    try {
      walk.parseBody(nextCommit);
    }
    catch (IOException ex) {
      throw RepoException.wrap(ex);
    }
  }

  /**
   * For a merge, only parent 0 is followed. A root commit yields null, which makes hasNext()
   * false.
   */
  private RevCommit findParent() {
    if (nextCommit.getParentCount() == 0) {
      return null;
    }
    else {
      return nextCommit.getParent(0);
    }
  }

  private RevWalk walk;
  private RevCommit nextCommit;
}

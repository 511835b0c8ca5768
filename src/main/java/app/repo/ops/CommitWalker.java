package app.repo.ops;

import app.soldevel.RepoAccess;
import app.svn.log.RevisionRangeSource;

/**
 * The Subversion log of one location from its first revision to HEAD, read in pages through
 * connections that use the given proxy and authentication settings.
 */
public class CommitWalker extends RevisionRangeSource {

  private static final long PAGE_SIZE = 100;

  public static CommitWalker create(RevisionLocator target, ProxySettings settings) {
    return new CommitWalker(RepoAccess.create(settings), target);
  }

  private CommitWalker(RepoAccess connector, RevisionLocator target) {
    // Revision 0 to Long.MAX_VALUE reads through to HEAD, in pages of 100 log entries.
    super(connector, 0, Long.MAX_VALUE, PAGE_SIZE, target, -1);
  }
}

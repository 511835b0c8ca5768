/*
 * SVNKit canceller whose check never throws, so it never cancels an operation.
 */
package app.soldevel;

import org.tmatesoft.svn.core.ISVNCanceller;

class NoOpCanceller implements ISVNCanceller {

  @Override
  public void checkCancelled() {}
}

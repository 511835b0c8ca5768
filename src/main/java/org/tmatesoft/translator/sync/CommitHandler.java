/*
 * Callback interface: an implementation receives one JGit commit per handle call.
 */
package org.tmatesoft.translator.sync;

import org.eclipse.jgit.revwalk.RevCommit;

public interface CommitHandler {

  public void handle(RevCommit commit);
}

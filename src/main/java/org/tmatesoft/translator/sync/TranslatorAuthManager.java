/*
 * Prints the hex id of each commit it handles to standard output.
 */
package org.tmatesoft.translator.sync;

import org.eclipse.jgit.revwalk.RevCommit;

final class TranslatorAuthManager implements CommitHandler {
  public void handle(RevCommit commit) {
    System.out.println(commit.name());
  }
}

/*
 * Counts distinct authors seen in Subversion log entries and Git commits, collected as strings in
 * one set.
 */
package org.tmatesoft.translator.sync;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.revwalk.RevCommit;
import org.tmatesoft.svn.core.ISVNLogEntryHandler;
import org.tmatesoft.svn.core.SVNLogEntry;

public class AuthorCounter implements ISVNLogEntryHandler, CommitHandler {

  private final Set authors = new HashSet();

  public void handleLogEntry(SVNLogEntry svnLogEntry) {
    if (svnLogEntry == null) return;
    addAuthor(svnLogEntry.getAuthor());
  }

  /**
   * Uses the committer, falling back to the author, keyed as lowercased 'name <email>', so case
   * differences add no entries.
   */
  public void handle(RevCommit commit) {
    if (commit == null) return;
    PersonIdent committer = commit.getCommitterIdent();
    if (committer == null) {
      committer = commit.getAuthorIdent();
    }
    addAuthor(formatAuthor(committer));
  }

  /**
   * A null ident gives an empty string, and a null name or email leaves its slot empty, e.g. ' <>'
   * when both are null.
   */
  private String formatAuthor(PersonIdent committer) {
    if (committer == null) {
      return "";
    }
    StringBuilder sb = new StringBuilder();
    if (committer.getName() != null) {
      sb.append(committer.getName().toLowerCase());
    }
    sb.append(" <");
    if (committer.getEmailAddress() != null) {
      sb.append(committer.getEmailAddress().toLowerCase());
    }
    sb.append(">");
    return sb.toString();
  }

  private void addAuthor(String author) {
    authors.add(author);
  }

  public int getAuthorCount() {
    return authors.size();
  }
}

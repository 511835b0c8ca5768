/*
 * Writes a readable record of one commit to the error log: its id, push state, author and date,
 * parent ids, the tree ids of the first parent and of the commit, the paths that differ between
 * those trees, and the full message. The TreeWalk and RevWalk come from the caller and are reused
 * on each visit, with the tree walk reset and given an any-difference filter every time paths are
 * listed.
 */
package org.tmatesoft.translator.sync;

import java.io.IOException;
import java.util.Date;

import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevTree;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.eclipse.jgit.treewalk.filter.TreeFilter;
import org.tmatesoft.svn.core.internal.util.SVNDate;
import org.tmatesoft.translator.commitgraph.CommitVisitor;
import org.tmatesoft.translator.commitgraph.PushedRef;
import org.tmatesoft.translator.logging.ErrorLog;
import app.errors.RepoException;
import app.repo.ops.ObjectRef;

class CommitReporter implements CommitVisitor {
  private final TreeWalk walk;
  private final RevWalk revWalk;

  CommitReporter(TreeWalk walk, RevWalk revWalk) {
    this.walk = walk;
    this.revWalk = revWalk;
  }


  /**
   * A null ref is ignored, and a failure to read the commit becomes a RepoException.
   */
  public void visit(ObjectRef commit, PushedRef state) throws RepoException {
    if (commit == null) return;
    RevCommit rev = null;
    try {
      rev = revWalk.parseCommit(commit.getObjectId());
    } catch (IOException ex) {
      throw new RepoException("Failed to log Git repository state after dcommit failure", ex);
    }
    if (rev == null) return;
    RevCommit parent = null;
    if (rev.getParentCount() != 0) {
      parent = rev.getParent(0);
    }
    // The author identity is preferred over the committer; author and date stay '(not available)'
    // when no ident or time exists.
    String author = "(not available)";
    String date = "(not available)";
    PersonIdent ident = rev.getAuthorIdent();
    if (ident == null) ident = rev.getCommitterIdent();
    if (ident != null) {
      author = ident.toExternalString();
      Date datetime = ident.getWhen();
      if (datetime != null) {
        date = SVNDate.formatHumanDate(datetime, null);
      }
    }
    String message = rev.getFullMessage();
    // A null state means the commit has not been pushed.
    String statestamp = state == null ? "not pushed" : state.toString();
    StringBuilder sbuilder = new StringBuilder();
    sbuilder.append("\n");
    sbuilder.append(rev.getId().name() + " | " + statestamp + " | " + author + " | " + date);
    sbuilder.append("\n");
    sbuilder.append("parents: ");
    RevCommit[] parents = rev.getParents();
    for (int k=0; k != parents.length; ++k) {
      sbuilder.append(parents[k].getId().name());
      if (k != parents.length-1) {
        sbuilder.append(" | ");
      }
    }
    // list paths
    try {
      // For a root commit the parent is null, so its tree id is null, 'from' prints as null and
      // the changed-path list is skipped.
      ObjectId oldTree = treeIdOf(parent);
      ObjectId newTree = treeIdOf(rev);
      sbuilder.append("\n");
      sbuilder.append("tree: from ")
        .append(oldTree==null?null:oldTree.name())
        .append(" to ").append(newTree==null?null:newTree.name())
        .append("\n");
      if (oldTree != null && newTree != null) {
        sbuilder.append("Changed paths:\n");
        walk.reset(oldTree,newTree);
        walk.setFilter(TreeFilter.ANY_DIFF);
        // Only the trees and filter are set here, so whether subtrees are entered depends on how
        // the caller configured the walk.
        while (walk.next()) {
          String path = walk.getPathString();
          ObjectId ido = walk.getObjectId(0);
          ObjectId idn = walk.getObjectId(1);
          sbuilder.append("   ");
          if (ido == null && idn != null) {
            sbuilder.append("A ");
          } else if (ido != null && idn == null) {
            sbuilder.append("D ");
          } else if (ido != null && idn != null) {
            sbuilder.append("M ");
          } else {
            sbuilder.append("WTF? ");
          }
          sbuilder.append(path);
          sbuilder.append(" ");
          sbuilder.append(ido==null?null:ido.name()).append(" => ").append(idn == null ? null : idn.name());
        }
      }
    } catch (IOException ex) {
      throw new RepoException("Failed to report git state after dcommit failure", ex);
    }

    sbuilder.append("\n" + message + "\n");
    ErrorLog.getInstance().logInfo(sbuilder.toString());
  }

  /**
   * Parses the commit through the RevWalk because a parent taken from getParent may not be parsed
   * yet, then returns a copy of its tree id.
   */
  private ObjectId treeIdOf(RevCommit commit) throws IOException {
    if (commit == null) return null;
    RevTree rt = revWalk.parseCommit(commit).getTree();
    return rt == null ? null : rt.getId().copy();
  }

}

/*
 * Logs commits for inspection: visit parses the id through the caller's RevWalk, logs the id, its
 * PushedRef and full message, then points the caller's TreeWalk at the commit's tree and logs each
 * yielded entry's object id and path. Both walkers are reused across visits.
 */
package org.tmatesoft.translator.sync;

import java.io.IOException;

import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.tmatesoft.translator.commitgraph.CommitVisitor;
import org.tmatesoft.translator.commitgraph.PushedRef;
import org.tmatesoft.translator.logging.ErrorLog;

import app.errors.RepoException;
import app.repo.ops.ObjectRef;

/**
 * Logs each visited commit with its Subversion origin, message and the paths of its tree.
 */
class TreeVisitor implements CommitVisitor {

  private final TreeWalk treeWalk;
  private final RevWalk revWalk;

  TreeVisitor(TreeWalk treeWalk, RevWalk revWalk) {
    this.treeWalk = treeWalk;
    this.revWalk = revWalk;
  }

  public void visit(ObjectRef commitId, PushedRef info) throws RepoException {
    try {
      RevCommit commit = revWalk.parseCommit(commitId.getObjectId());
      ErrorLog.getInstance().logFormatted("commit %s (%s)\n%s", commitId, info, commit.getFullMessage());
      // reset drops the previous visit's tree; recursion and filters set on the walk by its owner
      // still apply.
      treeWalk.reset(commit.getTree());
      while (treeWalk.next()) {
        ErrorLog.getInstance().logFormatted("  %s %s", treeWalk.getObjectId(0).name(), treeWalk.getPathString());
      }
    } catch (IOException e) {
      throw RepoException.wrap(e);
    }
  }
}

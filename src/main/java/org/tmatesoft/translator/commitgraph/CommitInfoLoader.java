/*
 * Reads a commit's author, committer, full message, commit time and tree from the repository
 * through a JGit RevWalk. The walk is created on first use and kept, so later loads reuse it, and
 * I/O failures surface as RepoException.
 */
package org.tmatesoft.translator.commitgraph;

import app.soldevel.RepoContext;
import app.errors.RepoException;
import app.repo.ops.ObjectRef;

import java.io.IOException;

import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;

public class CommitInfoLoader implements CommitInfoProvider
{

  public CommitInfoLoader(RepoContext repository) {
    this.repository = repository;
    this.revWalk = null;
  }

  private RevWalk getRevWalk() {
    if(revWalk == null)
      revWalk = new RevWalk(repository.getRepository());
    return revWalk;
  }


  @Override
  public NodeInfo getCommitInfo(DiffNode node) throws RepoException {
    // Uses the node's weakly held info first, and parses the commit only when that info is missing
    // or already collected.
    NodeInfo result = node.getKind();
    if(result == null)
      result = loadCommitInfo(node.getRefName());
    return result;
  }

  @Override
  public NodeInfo loadCommitInfo(ObjectRef commitId) throws RepoException
  {
    RevWalk revWalk = getRevWalk();

    try
    {
      RevCommit revCommit = revWalk.parseCommit(commitId.getObjectId());

      PersonIdent author = revCommit.getAuthorIdent();
      PersonIdent committer = revCommit.getCommitterIdent();

      String message = revCommit.getFullMessage();
      int commitTime = revCommit.getCommitTime();

      ObjectRef tree = ObjectRef.fromNonZero(revCommit.getTree().getId());

      return new NodeInfo(author, committer, message, commitTime, tree);
    }
    catch(IOException e)
    {
      // Parse failures such as a missing object arrive as IOException and are rethrown wrapped.
      throw RepoException.wrap(e);
    }
  }

  private final RepoContext repository;

  private RevWalk revWalk;
}

/*
 * Replays local commits onto a new upstream head and rebuilds the index, using JGit on the
 * repository wrapped by RepoContext. File-system, permission, encoding and config queries are
 * forwarded unchanged to the FileSystemOps given at construction. initialize, reset, copyConfig,
 * configure and cleanup throw UnsupportedOperationException, and apply hands the journals to
 * CommitStrategy.DEFAULT. In rebase, a RevWalk collects the commits and replayCommit rewrites each
 * one onto the previous result. HEAD is then moved to the last result, and resetIndex loads the
 * new HEAD tree into the index.
 */
package app.repo.ops;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jgit.dircache.DirCache;
import org.eclipse.jgit.dircache.DirCacheBuilder;
import org.eclipse.jgit.lib.CommitBuilder;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.merge.MergeStrategy;
import org.eclipse.jgit.merge.Merger;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevTree;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.revwalk.filter.RevFilter;
import org.eclipse.jgit.util.FS;

import app.soldevel.BranchResolver;
import app.soldevel.Check;
import app.soldevel.RepoContext;
import app.soldevel.RevisionTarget;
import app.errors.RepoException;

class CommitHandler implements FetchOptions {

  private final FileSystemOps environment;

  public CommitHandler(FileSystemOps environment) {
    this.environment = environment;
  }

  public boolean isEnabled() {
    return true;
  }
  
  public boolean verifyCredentials(RepoContext db, String realm, String prompt, boolean required) throws RepoException {
    return environment.verifyCredentials(db, realm, prompt, required);
  }
  
  public FS detectFS() {
    return environment.detectFS();
  }
  
  public boolean allowsWrite(File path) {
    return environment.allowsWrite(path);
  }
  
  public boolean allowsRead(File path) {
    return environment.allowsRead(path);
  }

  public boolean prefersUtf8() {
    return environment.prefersUtf8();
  }

  public boolean supportsFileMode(File gitDir) {
    return environment.supportsFileMode(gitDir);
  }

  public boolean supportsSymlinks(File gitDir) {
    return environment.supportsSymlinks(gitDir);
  }

  public boolean getConfigBoolean(RepoContext repo, String section, String name, boolean defaultValue) {
    return environment.getConfigBoolean(repo, section, name, defaultValue);
  }

  public void initialize(RepoContext repository) {
    throw new UnsupportedOperationException();
  }

  public void reset(RepoContext repository, String entry) {
    throw new UnsupportedOperationException();
  }

  public void copyConfig(RepoContext repository, RepoContext other) {
    throw new UnsupportedOperationException();
  }

  public void configure(RepoContext repository, boolean separateRemote, boolean newRemote) {
    throw new UnsupportedOperationException();
  }

  public void cleanup(RepoContext repository) {
    throw new UnsupportedOperationException();
  }

  /**
   * Commits reachable from HEAD but not from oldHead are replayed, oldest first, on top of
   * newHead. Example: HEAD is C-L1-L2 and oldHead is C. The walk yields L2 then L1, so L1 becomes
   * L1' on newHead, L2 becomes L2' on L1', and HEAD ends at L2'. When no commits are found, HEAD
   * is set to newHead itself. IOExceptions are rethrown as RepoException, and the walk is disposed
   * in every case.
   */
  public void rebase(RepoContext db, RevisionTarget refName, ObjectRef oldHead,
      ObjectRef newHead) throws RepoException {
    Repository gitDir = db.getRepository();
    ObjectRef zzzBranchHead = db.findBlob(BranchName.HEAD);
    RevWalk walk = new RevWalk(gitDir);

    try {
      RevCommit headCommit = walk.lookupCommit(ObjectRef
          .unwrap(zzzBranchHead));
      RevCommit newTreeCommit = db.parseCommit(newHead);
      RevTree newTree = newTreeCommit.getTree();

      walk.reset();
      walk.markStart(headCommit);
      Check.requireNonNull(oldHead);
      boolean mergeNeeded = false;
      if (oldHead != null) {
        RevCommit oldTreeCommit = walk.lookupCommit(ObjectRef
            .unwrap(oldHead));
        // Excludes oldHead and its ancestors, so only commits made on top of the old upstream are
        // visited.
        walk.markUninteresting(oldTreeCommit);

        // Trees are merged during replay only when the new head's tree id differs from the old
        // head's tree id.
        mergeNeeded = treesDiffer(newTree, oldTreeCommit.getTree().getId());
      }

      walk.setRevFilter(RevFilter.ALL);

      List<RevCommit> pendingCommits = new ArrayList<RevCommit>();
      // The walk runs from HEAD backwards, which is why the replay loop below starts at the end of
      // the list.
      for (RevCommit nextCommit : walk) {
        ObjectRef nextCommitRef = ObjectRef.fromNonZero(nextCommit.getId());
        pendingCommits.add(db.parseCommit(nextCommitRef));
      }

      // Becomes the new HEAD when nothing needs replaying.
      ObjectId parent = ObjectRef.unwrap(newHead);

      if (pendingCommits.size() > 0) {
        RevCommit curCommit = newTreeCommit;

        // replay the commits oldest first on top of the new head
        for (int i = pendingCommits.size() - 1; i >= 0; --i) {
          RevCommit svnCommit = pendingCommits.get(i);
          curCommit = replayCommit(db, svnCommit, curCommit, mergeNeeded);
        }

        parent = curCommit;
      }

      // HEAD is moved before the index is rebuilt, because resetIndex reads the tree that HEAD
      // points to.
      new RefUpdateOp(db, BranchName.HEAD, ObjectRef.fromNonZero(parent))
          .perform(ProgressMonitor.DEFAULT);
      resetIndex(db, new RevisionTarget(BranchName.HEAD), false);
    } catch (IOException e) {
      throw RepoException.wrap(e);
    } finally {
      walk.dispose();
    }
  }

  /**
   * Overwrites the index with the entries of the target commit's tree and writes no working-tree
   * files. Only commit targets are accepted.
   */
  public void resetIndex(RepoContext db, RevisionTarget refName, boolean resetTouched)
      throws RepoException {
    if (!refName.isCommit()) {
      throw new UnsupportedOperationException();
    }

    try {
      ObjectRef commitId = db.findTreeOfCommit(refName.getCommit());
      Repository gitDir = db.getRepository();

      DirCache index = new DirCache(gitDir.getIndexFile(), gitDir.getFS());
      index.lock();

      // A fresh builder receiving the whole tree replaces every earlier index entry, so paths
      // absent from the tree drop out of the index.
      DirCacheBuilder builder = index.builder();
      ObjectReader stableReader = gitDir.getObjectDatabase().newReader();
      builder.addTree("".getBytes(), 0, stableReader, ObjectRef
          .unwrap(commitId));
      builder.finish();
      stableReader.release();

      index.write();
      index.commit();

    } catch (IOException ex) {
      throw RepoException.wrap(ex);
    }
  }

  private boolean treesDiffer(ObjectId tree1, ObjectId tree2) {
    return !tree1.equals(tree2);
  }

  /**
   * Writes a copy of oldCommit whose first parent is newParent; a root commit gets newParent as
   * its only parent, and any further parents are kept. When mergeNeeded is set, the tree is the
   * two-way merge of newParent and oldCommit, and a failed merge throws RepoException.
   */
  private RevCommit replayCommit(RepoContext db, RevCommit oldCommit,
      RevCommit newParent, boolean mergeNeeded) throws RepoException,
      IOException {
    ObjectId[] parents = oldCommit.getParents();
    if (parents.length == 0) {
      parents = new ObjectId[] { newParent };
    } else {
      parents[0] = newParent;
    }

    CommitBuilder cBuilder = BranchResolver.toCommitBuilder(oldCommit);
    if (mergeNeeded) {
      Merger treeBuilder = MergeStrategy.SIMPLE_TWO_WAY_IN_CORE
          .newMerger(db.getRepository());
      boolean merged = treeBuilder.merge(new ObjectId[] { newParent,
          oldCommit });

      if (merged) {
        cBuilder.setTreeId(treeBuilder.getResultTreeId());
      } else {
        throw new RepoException("Couldn't merge commits: " + newParent + " and "
            + oldCommit);
      }
    }
    cBuilder.setParentIds(parents);
    // Re-parsed so the returned commit can serve as the parent of the next replayed commit.
    ObjectRef commitRef = db.writeCommit(cBuilder);
    return db.parseCommit(commitRef);
  }

  public void apply(RepoContext repository, List journals) throws RepoException {
    CommitStrategy.DEFAULT.apply(repository, journals);
  }
}

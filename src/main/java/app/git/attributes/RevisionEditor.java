package app.git.attributes;

import app.errors.RepoException;
import app.repo.ops.Branch;

import java.util.Set;

public interface RevisionEditor {

  /**
   * Returns the working tree for the given branch.
   *
   * @param   rootBranch  root branch
   * @param   revision    edited revision
   *
   * @return working tree for the given branch
   */
  WalkNode openEdit (Branch rootBranch,
                              long revision) throws RepoException;

  /**
   * Returns names collected for the given branch and revision.
   *
   * @param   toBranch    branch to read paths from
   * @param   revision    revision to base properties on
   *
   * @return  collected names
   */
  Set collectNames(Branch toBranch,
                            long revision) throws RepoException;

  /**
   * Returns binding for the given branch to write properties to.
   */
  NodeBinding bindBranch(Branch branch) throws RepoException;

  void finishEdit();

  void closeEdit();

  /**
   * Shared editor that performs no edits.
   */
  final static RevisionEditor NOOP = new NoopRevisionEditor();
}

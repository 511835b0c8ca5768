package app.git.attributes;

import app.errors.RepoException;
import app.repo.ops.Branch;

import java.util.Set;

public interface RevisionEditor {

  /**
   * Returns the properties stored for the given branch.
   *
   * @param   rootBranch  root branch
   * @param   revision    edited revision
   *
   * @return properties by branch-relative path
   */
  PropertyMap loadProperties (Branch rootBranch,
                              long revision) throws RepoException;

  /**
   * Returns names collected for the given branch and revision.
   *
   * @param   toBranch    branch to read paths from
   * @param   revision    revision to base properties on
   *
   * @return  collected names
   */
  Set getEmptyPaths(Branch toBranch,
                            long revision) throws RepoException;

  /**
   * Returns binding for the given branch to write properties to.
   */
  NodeBinding getHandler(Branch branch) throws RepoException;

  void finishEdit();

  void closeEdit();

  /**
   * Shared editor that performs no edits.
   */
  final static RevisionEditor NOOP = new EmptyCache();
}

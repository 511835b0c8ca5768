/*
 * Declares operations on local File entries on top of those inherited from FileSystemOps. Every
 * method declared here reports failure as RepoException, so callers handle a single checked
 * exception type.
 */
package app.repo.ops;

import app.soldevel.RepoContext;
import app.soldevel.RevisionTarget;

import app.errors.RepoException;

import java.io.File;
import java.util.Collection;
import java.util.List;

public interface FileOperations
  extends FileSystemOps
{
  boolean checkAccess(
    RepoContext rcx, String branch, String subdir, boolean exact
  ) throws RepoException;

  void clearDirectory(File subdir) throws RepoException;

  void copyEntry(
    File target, RevisionTarget keep, ObjectRef copy, ObjectRef dest
  ) throws RepoException;

  void writeEntry(File target, RevisionTarget keep, boolean merge)
    throws RepoException;

  void deleteEntry(File copy) throws RepoException;

  void setProperty(File subdir, String message) throws RepoException;

  /**
   * The list is raw, so its element type is not checked at compile time.
   */
  void setProperties(File target, List detail) throws RepoException;

  void exportEntry(File target, RevisionTarget message, boolean flag)
    throws RepoException;

  /**
   * The collection is raw as well, so its element type is unchecked.
   */
  void mergeEntries(File target, File target2, Collection detail)
    throws RepoException;

  void lockEntry(File target, boolean state, boolean steal)
    throws RepoException;
} // interface FileOperations

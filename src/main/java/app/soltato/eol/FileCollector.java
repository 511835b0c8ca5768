package app.soltato.eol;

import app.repo.ops.FileSystemOps;
import app.repo.ops.ObjectRef;
import org.eclipse.jgit.treewalk.WorkingTreeOptions;

import java.io.File;
import java.util.Collection;

import org.eclipse.jgit.lib.Repository;

/**
 * Adds each reported work tree File to the collection it was given and ignores the other
 * arguments; duplicates are not filtered and the caller owns the collection.
 */
class FileCollector implements ChangeReporter {

  private final Collection files;

  public FileCollector(Collection files) {
    this.files = files;
  }

  @Override
  public void report(Repository repo, WorkingTreeOptions coreConfig, FileSystemOps config, File file, EolAttributes attributes, ObjectRef ref) {
    this.files.add(file);
  }
}

/*
 * Callback that receives each work tree file whose content and line-end form have been judged to
 * differ, together with its attributes and blob reference.
 */
package app.soltato.eol;

import app.repo.ops.FileSystemOps;
import app.repo.ops.ObjectRef;
import org.eclipse.jgit.treewalk.WorkingTreeOptions;

import java.io.File;

import org.eclipse.jgit.lib.Repository;

interface ChangeReporter {
  void report(Repository repo, WorkingTreeOptions coreConfig, FileSystemOps config, File file, EolAttributes attributes, ObjectRef ref);
}

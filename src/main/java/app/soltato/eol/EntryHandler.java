/*
 * Callback run for each index entry that needs checking, with its file mode, blob reference,
 * repository settings and resolved EOL attributes.
 */
package app.soltato.eol;

import app.repo.ops.FileSystemOps;
import app.repo.ops.ObjectRef;
import app.errors.RepoException;
import org.eclipse.jgit.treewalk.WorkingTreeOptions;

import java.io.IOException;

import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.Repository;

interface EntryHandler {
  void handle(String path, FileMode fileMode, ObjectRef objectRef, Repository repository, WorkingTreeOptions coreConfig, FileSystemOps config, EolAttributes attributes) throws RepoException, IOException;
}

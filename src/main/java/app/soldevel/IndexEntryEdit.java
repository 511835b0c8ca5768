/*
 * A JGit DirCache path edit that turns the entry into a regular file with the given length and
 * object id, stamped with the given file's last-modified time.
 */
package app.soldevel;

import app.repo.ops.ObjectRef;

import java.io.File;

import org.eclipse.jgit.dircache.DirCacheEditor;
import org.eclipse.jgit.dircache.DirCacheEntry;
import org.eclipse.jgit.lib.FileMode;

class IndexEntryEdit extends DirCacheEditor.PathEdit {

  IndexEntryEdit(String entryPath, long size, File workTree, ObjectRef blob) {
    super(entryPath);
    this.length = size;
    this.file = workTree;
    this.objectId = blob;
  }

  @Override
  public void apply(DirCacheEntry e) {
    e.setLength(length);
    // The timestamp is read when the editor applies the edit, not when the edit is created.
    e.setLastModified(file.lastModified());
    e.setFileMode(FileMode.REGULAR_FILE);
    e.setObjectId(objectId.getObjectId());
  }

  final long length;
  final ObjectRef objectId;
  final File file;
}

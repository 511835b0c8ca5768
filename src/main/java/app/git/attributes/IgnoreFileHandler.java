/*
 * Fixes the scan order for handlers that keep ignore rules in a file per directory. The subclass
 * first loads the directory's ignore file through writeIgnoreFile. For recursive scans, the set
 * from readIgnoreSet then names entries that must exist: each missing one is created, finished and
 * marked as a tree. The entry list is sorted after these insertions.
 */
package app.git.attributes;

import app.soldevel.PathUtils;
import app.errors.RepoException;
import app.repo.tree.EditContext;
import app.repo.ops.NodeKind;

import java.util.Iterator;
import java.util.Set;

/**
 * Base for handlers that keep ignore patterns in the working tree.
 */
public abstract class IgnoreFileHandler extends PropertyHandler {

  @Override
  public void setEnabled(boolean enable) {
  }


  /**
   * Declared final so subclasses cannot change the load-then-create order.
   */
  @Override
  public final void onScan(EditContext edit, String path, boolean recurse)
      throws RepoException {
    writeIgnoreFile(edit, path);

    if (recurse) {
      Set pathsToDelete = readIgnoreSet(path);
      // An empty set skips the per-entry loop and also edit.sortEntries().
      if (pathsToDelete.size() <= 0)
        return;

      for (Iterator iter = pathsToDelete.iterator(); iter.hasNext(); ) {
        String path2 = (String) iter.next();

        // The check uses the base name, so these file names are skipped at any depth.
        String name = PathUtils.baseName(path2);
        if (".gitignore".equals(name)
            || ".gitattributes".equals(name)) {

          // Skip ignore and attributes files
          continue;
        }

        edit.setName(path2);
        // Only missing entries are created and marked TREE; existing entries keep their kind.
        if (edit.getEntry().isMissing()) {
          edit.finish();
          edit.getEntry().setState(NodeKind.TREE);
        }
      }
    }

    edit.sortEntries();
  }

  protected abstract void writeIgnoreFile(EditContext edit, String path)
      throws RepoException;

  protected abstract Set readIgnoreSet(String path)
      throws RepoException;

}

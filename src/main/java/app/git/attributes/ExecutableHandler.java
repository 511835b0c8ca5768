/*
 * Maps the svn:executable property to an entry's active flag and back. When properties are read,
 * an active entry reports svn:executable with the value "*" and any other entry reports none. An
 * incoming property change on a file entry sets the flag from whether a value is present, then
 * stores the entry back. Checkout and scan do nothing here.
 */
package app.git.attributes;

import app.errors.RepoException;
import app.repo.tree.EditContext;
import app.repo.ops.NodeKind;
import app.repo.ops.SubmoduleRecord;

import java.util.Collections;
import java.util.Map;

import org.tmatesoft.svn.core.SVNPropertyValue;

public class ExecutableHandler extends AbstractNoOpHandler {

  /**
   * A single shared one-entry map that is returned for every active entry.
   */
  private static final Map executableValue =
      Collections.singletonMap("svn:executable",
          SVNPropertyValue.create("*"));


  @Override
  public boolean handles(String prop) {
    return "svn:executable".equals(prop);
  }

  @Override
  public void onCheckout(EditContext edit, String path) {
  }

  @Override
  public Map getProperties(EditContext edit,
                                                  String path)
      throws RepoException {

    // The executable flag of the entry maps to svn:executable
    return edit.getEntry().isActive()
        ? executableValue
        : SubmoduleRecord.NO_PROPERTIES;
  }

  @Override
  public void onScan(EditContext edit, String path, boolean recurse) {
  }

  @Override
  public void onProperty(EditContext edit,
                         String path,
                         String property,
                         SVNPropertyValue value) throws RepoException {

    SubmoduleRecord working = edit.getEntry();

    final NodeKind state = working.getState();
    // Non-file entries such as directories keep their flag unchanged.
    if (!state.isFile())
      return;

    // Any value marks the file as executable
    working.setActive(value != null);
    // The changed record is handed back through setEntry so the edit context holds the updated
    // flag.
    edit.setEntry(working);
  }
}

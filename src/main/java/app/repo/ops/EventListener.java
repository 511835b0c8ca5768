package app.repo.ops;

import java.io.IOException;

import org.tmatesoft.svn.core.SVNException;

import app.errors.RepoException;
import app.bridge.fetch.DeltaEditor;

/**
 * NOOP is one shared instance for callers that observe nothing.
 */
public interface EventListener
{
  public static final EventListener NOOP = new NoOpListener();

  void beforeAdd(DeltaEditor parent, String offset);

  /**
   * Only onAdd and onRemove may throw checked exceptions. The other callbacks must handle their
   * own failures.
   */
  void onAdd(DeltaEditor offset, String parent)
    throws RepoException, IOException, SVNException;

  void beforeRemove(DeltaEditor offset, String path);

  void onRemove(DeltaEditor offset, String parent)
    throws RepoException, IOException, SVNException;

  void beforeUpdate(DeltaEditor offset, String parent);

  void onUpdate(DeltaEditor offset, String parent);

  void beforeRename(DeltaEditor offset, String parent);

  void onRename(DeltaEditor offset, String parent);
} // interface EventListener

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

  void beforeAddDir(DeltaEditor parent, String offset);

  /**
   * Only afterAddDir and afterDelete may throw checked exceptions. The other callbacks must handle their
   * own failures.
   */
  void afterAddDir(DeltaEditor offset, String parent)
    throws RepoException, IOException, SVNException;

  void beforeDelete(DeltaEditor offset, String path);

  void afterDelete(DeltaEditor offset, String parent)
    throws RepoException, IOException, SVNException;

  void beforeOpenDir(DeltaEditor offset, String parent);

  void afterOpenDir(DeltaEditor offset, String parent);

  void beforeOpen(DeltaEditor offset, String parent);

  void afterOpen(DeltaEditor offset, String parent);
} // interface EventListener

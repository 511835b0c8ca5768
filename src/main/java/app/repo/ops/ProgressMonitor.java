package app.repo.ops;

import app.errors.CancelException;

public interface ProgressMonitor {

  /**
   * Shared no-op monitor for callers that do not report progress.
   */
  public static ProgressMonitor DEFAULT = new NoopProgressMonitor();

  void update(long completed, long totalUnits);

  void event(long revision, String path, boolean directory, ChangeKind kind, long totalUnits);

  void checkCancelled() throws CancelException;
}

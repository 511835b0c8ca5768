/*
 * Receives an operation's progress: completed units out of a total, per-path change reports, and a
 * cancellation check that can throw CancelException.
 */
package app.repo.ops;

import app.errors.CancelException;

public interface ProgressMonitor {

  public static ProgressMonitor DEFAULT = new NoOpListener3();

  void update(long completed, long totalUnits);

  void report(long revision, String path, boolean directory, ChangeKind kind, long totalUnits);

  void checkCanceled() throws CancelException;
}

package app.repo.ops;

/**
 * Progress monitor that ignores every callback, for callers that report no progress.
 */
class NoOpListener3
  implements ProgressMonitor
{
  public void update(long start, long end)
  {
  } // method onRange

  public void report(
    long i, String label, boolean skip, ChangeKind change, long length)
  {
  } // method onEvent

  public void checkCanceled()
  {
  } // method onDone
} // class NoOpListener3

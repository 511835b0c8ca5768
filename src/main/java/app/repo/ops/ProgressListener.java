/*
 * Callback receiving revision progress counts, with ProgressNoOp as the shared default.
 */
package app.repo.ops;

public interface ProgressListener {
  public static final ProgressListener DEFAULT = new ProgressNoOp();

  void onProgress(long totalRevProcessed, long totalRevToProcess,
      long revBlockSize);
}

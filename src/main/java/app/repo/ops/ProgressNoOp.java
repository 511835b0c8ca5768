/*
 * Progress listener that discards every report.
 */
package app.repo.ops;

class ProgressNoOp implements ProgressListener {
    @Override
    public void onProgress( long current, long total, long commits ) {}
}

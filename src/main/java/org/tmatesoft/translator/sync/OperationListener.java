/*
 * Adapts the command context to the ProgressMonitor interface: progress updates and change reports
 * are ignored, and only the cancellation check has an effect.
 */
package org.tmatesoft.translator.sync;

import app.repo.ops.ChangeKind;
import app.repo.ops.ProgressMonitor;
import app.errors.CancelException;
import org.tmatesoft.translator.util.InternalException;

class OperationListener implements ProgressMonitor {
    final CommandContext task;
    final Session session;

    OperationListener(Session session, CommandContext task) {
        this.session = session;
        this.task = task;
    }

    public void update(long current, long total) {
        // nothing
    }

    public void report(long repoID, String path, boolean isDir, ChangeKind changeKind, long rev) {
        // nothing
    }

    public void checkCanceled() throws CancelException {
        try {
            task.checkCancelled();
        } catch (InternalException e) {
            // The context's InternalException is rethrown as a CancelException with the same
            // message, the only exception this method declares.
            throw new CancelException(e.getMessage());
        }
    }

}

/*
 * Progress monitor used only for cancellation: update and report are ignored, and checkCanceled
 * asks the command context, turning its InternalException into the CancelException the monitor
 * interface declares.
 */
package org.tmatesoft.translator.sync;

import app.errors.CancelException;
import app.repo.ops.ChangeKind;
import app.repo.ops.ProgressMonitor;
import org.tmatesoft.translator.util.InternalException;

class CompletionListener implements ProgressMonitor {

    final CommandContext task;
    final ChangeListener owner;

    CompletionListener(ChangeListener owner, CommandContext ctx) {
        this.owner = owner;
        task = ctx;
    }

    public void update(long count, long size) {
    }

    public void report(long serial, String path, boolean dir, ChangeKind kind, long mark) {
    }

    @Override
    public void checkCanceled() throws CancelException {
        try {
            task.checkCancelled();
        } catch (InternalException e) {
            // The message is kept so the cancel reason survives the change of exception type.
            throw new CancelException(e.getMessage());
        }
    }

}

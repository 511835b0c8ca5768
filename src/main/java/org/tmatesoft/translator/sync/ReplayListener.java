/*
 * Progress monitor that passes the mark of each revision-kind report to a revision listener and
 * turns context cancellation into CancelException; size updates and other report kinds are
 * ignored.
 */
package org.tmatesoft.translator.sync;

import app.errors.CancelException;
import app.repo.ops.ChangeKind;
import app.repo.ops.ProgressMonitor;
import org.tmatesoft.translator.core.ChangeKinds;
import org.tmatesoft.translator.util.InternalException;

class ReplayListener implements ProgressMonitor {

    final RevisionListener sink;
    final CommandContext task;
    final ChangeListener owner;

    ReplayListener(ChangeListener owner, RevisionListener revsvc, CommandContext ctx) {
        this.owner = owner;
        sink = revsvc;
        task = ctx;
    }

    public void update(long count, long size) {
    }

    public void report(long serial, String path, boolean dir, ChangeKind kind, long mark) {
        // This is a reference comparison, so only the ChangeKinds.REVISION constant passes, and
        // its mark is passed on as the revision.
        if (kind == ChangeKinds.REVISION) {
            sink.onRevision(mark);
        }
    }

    @Override
    public void checkCanceled() throws CancelException {
        try {
            task.checkCancelled();
        } catch (InternalException e) {
            // The message is carried over so the cancel reason reaches the caller.
            throw new CancelException(e.getMessage());
        }
    }


}

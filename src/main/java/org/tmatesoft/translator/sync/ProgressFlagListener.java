/*
 * Step observer that sets a shared flag every 128 steps; the caller owns the one-element array and
 * reads it.
 */
package org.tmatesoft.translator.sync;

import app.repo.ops.Branch;
import app.repo.ops.ObjectRef;
import app.repo.ops.StepObserver;

class ProgressFlagListener implements StepObserver {

    final boolean[] progressFlag;
    final ChangeListener owner;

    ProgressFlagListener(ChangeListener owner, boolean[] flag) {
        this.owner = owner;
        this.progressFlag = flag;
    }

    public void onStep(ObjectRef id, Branch branch, long position) {
        // The low seven bits must be zero, so positions 0, 128 and 256 set the flag; nothing here
        // ever clears it.
        if ((position & 127L) == 0L) {
            progressFlag[0] = true;
        }
    }
}

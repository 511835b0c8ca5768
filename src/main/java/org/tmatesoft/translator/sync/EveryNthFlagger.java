/*
 * Sets a shared one-element flag array whenever a step number is a multiple of 128.
 */
package org.tmatesoft.translator.sync;

import app.repo.ops.Branch;
import app.repo.ops.ObjectRef;
import app.repo.ops.StepObserver;

class EveryNthFlagger implements StepObserver {
 final boolean[] flagged;
 final Session owner;

 EveryNthFlagger(Session owner, boolean[] flagged) {
   this.owner = owner;
   this.flagged = flagged;
 }

 public void onStep(ObjectRef ref, Branch branch, long sequenceNumber) {
   // Masking with 127 keeps the low seven bits: step 256 gives 0 and sets the flag, step 130 gives
   // 2 and does not; nothing here clears the flag.
   if ((sequenceNumber & (128-1)) == 0) {
     flagged[0] = true;
   }
 }
}

/*
 * Finishes a transaction for a SyncThread's repository. It fetches with the default revision
 * listener and then stops all of the repository's work, returning null. If the fetch throws,
 * stopAll is not reached.
 */
package org.tmatesoft.translator.daemon;

import java.util.concurrent.Callable;

import org.tmatesoft.translator.sync.RevisionListener;
import org.tmatesoft.translator.util.TranslatorException;

class TransactionFinishTask implements Callable {
  final SyncThread command;

  TransactionFinishTask(SyncThread command) {
    this.command = command;
  }

  public Void call() throws TranslatorException {
    command.repository.fetch(RevisionListener.DEFAULT);
    command.repository.stopAll();
    return null;
  }
}

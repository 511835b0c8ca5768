/*
 * Base class for hook commands that run inside the daemon. It resolves the repository context and
 * reaches the Daemon through the command's DaemonContext environment. From the Daemon it gets the
 * SyncWorker that serves the repository's base directory.
 */
package org.tmatesoft.translator.daemon;

import java.io.File;

import org.tmatesoft.translator.logging.ErrorLog;
import org.tmatesoft.translator.process.CommandDescriptor;
import org.tmatesoft.translator.process.RepositoryCommand;
import org.tmatesoft.translator.sync.AbstractRepository;
import org.tmatesoft.translator.sync.RepositoryFiles;
import org.tmatesoft.translator.util.TranslatorException;

public abstract class AbstractHookCommand extends RepositoryCommand {

  protected AbstractHookCommand(DaemonContext commandContext,
      CommandDescriptor spec) {
    super(commandContext, spec);
  }

  final AbstractRepository resolveRepository() throws TranslatorException {
    return getRepository().createContext(getLog());
  }

  /**
   * Returns null when the context has no target directory, or when resolving the context fails;
   * the failure is logged, not thrown.
   */
  public UpgradeChecker getPidFileEntry() {
    try {
      File file = getRepositoryContext().getTargetDir();
      if (file == null) {
        return null;
      }
      return new UpgradeChecker(file);
    } catch (TranslatorException e) {
      ErrorLog.getInstance().logException(e);
      return null;
    }
  }

  protected Daemon getDaemon() {
    // The cast assumes every hook command runs with a DaemonContext as its environment; any other
    // environment throws ClassCastException.
    DaemonContext repositoryContext = (DaemonContext) getEnvironment();
    return repositoryContext.getDaemon();
  }

  protected SyncWorker syncQueueFor(RepositoryFiles repositoryFiles) {
    return getDaemon().obtainSyncQueue(repositoryFiles);
  }
}

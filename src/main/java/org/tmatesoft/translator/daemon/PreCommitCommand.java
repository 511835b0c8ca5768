/*
 * Handles the pre-commit hook inside the daemon. A reflective factory pairs the "pre-commit" spec
 * with PreCommitHookCommand arguments and this class. Execution locates the repository
 * configuration from the hook's file, then passes the transaction name from the hook arguments to
 * the SyncWorker for that repository.
 */
package org.tmatesoft.translator.daemon;

import org.tmatesoft.translator.logging.ErrorLog;
import org.tmatesoft.translator.process.Command;
import org.tmatesoft.translator.process.OptionBuilder;
import org.tmatesoft.translator.process.ProcessFactory;
import org.tmatesoft.translator.process.ReflectiveProcessFactory;
import org.tmatesoft.translator.sync.Configuration;
import org.tmatesoft.translator.sync.RepositoryLocator;
import org.tmatesoft.translator.util.TranslatorException;

public class PreCommitCommand extends AbstractHookCommand {

  static final Command HOOK_SPEC = new OptionBuilder()
      .setName("pre-commit").build();

  public static ProcessFactory createHookSpec() {
    return ReflectiveProcessFactory.of(HOOK_SPEC,
        PreCommitHookCommand.class, PreCommitCommand.class);
  }

  public PreCommitCommand(DaemonContext commandContext,
      PreCommitHookCommand spec) {
    super(commandContext, spec);
  }

  @Override
  protected Configuration createRepository() {
    PreCommitHookCommand command = (PreCommitHookCommand) getSettings();
    return RepositoryLocator.locate(command.getFile());
  }

  @Override
  public void execute() throws TranslatorException {
    String tx = ((PreCommitHookCommand) getSettings())
        .getRefName();
    ErrorLog.getInstance().logFormatted(
        "Running pre-commit command for transaction %s.", tx);
    // The worker is shared per repository base directory, and the daemon creates and starts it on
    // first use.
    SyncWorker worker = syncQueueFor(resolveRepository().getRepositoryFiles());
    // The worker gets both the daemon context and the transaction name.
    worker.onMessage((DaemonContext) getEnvironment(), tx);
  }

}

/*
 * Handles the pre-receive hook inside the daemon. It reads the changed refs from the hook
 * arguments and finds the SyncWorker for the repository. A push of exactly one special command ref
 * asks for a blocking sync or a scheduled sync. Any other push is handed to the worker as a push
 * of all its refs.
 */
package org.tmatesoft.translator.daemon;

import java.util.List;

import org.tmatesoft.translator.process.Command;
import org.tmatesoft.translator.process.OptionBuilder;
import org.tmatesoft.translator.process.ProcessFactory;
import org.tmatesoft.translator.process.ReflectiveProcessFactory;
import org.tmatesoft.translator.hook.RejectedRef;
import org.tmatesoft.translator.util.TranslatorException;

public class PreReceiveCommand extends SyncCommand {

  /**
   * Namespace for the special refs under which the command refs live.
   */
  private static final String REF_PREFIX = "refs/subgit/";
  private static final String COMMAND_REF_PREFIX = REF_PREFIX + "command/";
  // a push of only one of these refs asks the daemon to sync instead of pushing
  private static final String FETCH_SYNC_REF = COMMAND_REF_PREFIX + "fetch-sync";
  private static final String FETCH_ASYNC_REF = COMMAND_REF_PREFIX + "fetch-async";
  private static final Command PRE_RECEIVE_SPEC = new OptionBuilder()
      .setName("pre-receive").build();

  public static ProcessFactory createPreReceiveSpec() {
    return ReflectiveProcessFactory.of(PRE_RECEIVE_SPEC, HookCommand.class,
        PreReceiveCommand.class);
  }

  public PreReceiveCommand(DaemonContext commandContext, HookCommand spec) {
    super(commandContext, spec);
  }

  @Override
  public void execute() throws TranslatorException {
    SyncWorker worker = syncQueueFor(resolveRepository().getRepositoryFiles());

    List refs = getRefs();
    // Only a push of exactly one ref named fetch-sync blocks on a sync, and only one named
    // fetch-async schedules one. Anything else, including an empty list or a fetch-sync pushed
    // with other refs, is handled as a push.
    if (isFetchSync(refs)) {
      worker.sync((DaemonContext) getEnvironment());
    } else if (isFetchAsync(refs)) {
      worker.scheduleSync((DaemonContext) getEnvironment());
    } else {
      worker.push((DaemonContext) getEnvironment(), refs);
    }
  }

  private List getRefs() {
    HookCommand hook = (HookCommand) getSettings();
    return hook.getChangedFiles();
  }

  private boolean isFetchSync(List refs) {
    return hasSingleRef(refs, FETCH_SYNC_REF);
  }

  private boolean isFetchAsync(List refs) {
    return hasSingleRef(refs, FETCH_ASYNC_REF);
  }

  /**
   * A null list gives false. The single element must be a RejectedRef, and its ref name is
   * compared exactly. For example, [refs/subgit/command/fetch-sync] gives true, while the same ref
   * pushed with one other ref gives false.
   */
  private boolean hasSingleRef(List refs, String refName) {
    return refs != null && refs.size() == 1
        && refName.equals(((RejectedRef) refs.get(0)).getRef().getName());
  }

}

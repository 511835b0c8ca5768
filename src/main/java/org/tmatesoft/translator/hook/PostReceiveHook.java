/*
 * The post-receive hook. Its request packet carries the command name, the repository root and the
 * directory from the first argument, both turned into Unix-style paths. The repository
 * configuration, Git-side report verification and the exit code of 0 come from StdinHook.
 */
package org.tmatesoft.translator.hook;

import org.tmatesoft.translator.daemon.DaemonClient;
import org.tmatesoft.translator.process.Command;
import org.tmatesoft.translator.process.CommandLineBuilder;
import org.tmatesoft.translator.process.DefaultProcessEnvironment;
import org.tmatesoft.translator.process.OptionBuilder;
import org.tmatesoft.translator.process.ProcessFactory;
import org.tmatesoft.translator.process.ReflectiveProcessFactory;
import org.tmatesoft.translator.protocol.Packet;
import org.tmatesoft.translator.util.TranslatorException;

public class PostReceiveHook extends StdinHook {

  public static final String POST_RECEIVE = "post-receive";
  /**
   * Declares no options, matching PostReceiveArguments, which accepts only positional arguments.
   */
  private static final Command OPTIONS = new OptionBuilder().setName(POST_RECEIVE).build();

  public static ProcessFactory createFactory() {
    return ReflectiveProcessFactory.of(OPTIONS, PostReceiveArguments.class, PostReceiveHook.class);
  }

  public PostReceiveHook(DefaultProcessEnvironment environment, PostReceiveArguments arguments) {
    super(environment, arguments);
  }

  /** @noinspection RefusedBequest*/
  @Override
  protected Packet createRequest() throws TranslatorException {
    CommandLineBuilder builder = new CommandLineBuilder();
    builder.setCommandName(POST_RECEIVE);
    // The order of arguments is repository root first, then the directory passed to the hook.
    builder.addArgument(DaemonClient.toUnixPath(getRepositoryRoot()));
    builder.addArgument(DaemonClient.toUnixPath(((PostReceiveArguments) getSettings()).getRepository().getDir()));
    return Packet.fromMessage(builder.build());
  }

  /** @noinspection RefusedBequest*/
  @Override
  protected boolean checksErrorReport() {
    // False skips the error report check and suppresses the progress lines in execute(). StdinHook
    // fixes the exit code at 0.
    return false;
  }
}

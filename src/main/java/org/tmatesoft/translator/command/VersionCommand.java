package org.tmatesoft.translator.command;

import org.tmatesoft.translator.process.Command;
import org.tmatesoft.translator.process.CommandBuilder;
import org.tmatesoft.translator.process.Option;
import org.tmatesoft.translator.process.ReflectiveProcessFactory;
import org.tmatesoft.translator.util.TranslatorException;

public class VersionCommand extends ChainedCommand {

  /**
   * Top-level --version flag with no short form; commandSpec below has no command name.
   */
  static final Option versionOption = Option.create("version", null, false, false);

  public static ReflectiveProcessFactory factory() {
    return ReflectiveProcessFactory.of(commandSpec, CommandOptions2.class, VersionCommand.class);
  }

  static final Command commandSpec = new CommandBuilder().setName((String) null).addOption(versionOption).build();

  public VersionCommand(CancellableCommandContext context, CommandOptions2 options) {
    super(context, options);
  }

  @Override
  protected void doExecute() throws TranslatorException {
    // --version takes priority over a command name; if the name does not resolve, nothing is
    // printed.
    if (((CommandOptions2) getCommandOptions()).isVersionRequested()) {
      getEnvironment().showVersion();
    } else if (((CommandOptions2) getCommandOptions()).hasCommandName()) {
      final CommandOptions resolved = ((CancellableCommandContext) getContext()).resolve(((CommandOptions2) getCommandOptions()).getCommandName());
      if (resolved != null) {
        resolved.showHelp();
      }
    }
  }
}

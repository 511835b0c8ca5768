/*
 * Handles the unnamed command that carries only a version option, and is created reflectively from
 * commandSpec with CommandOptions2 settings. On execution it prints the version when the help flag
 * is set. In default mode it instead looks up the command named in the settings and runs it.
 */
package org.tmatesoft.translator.command;

import org.tmatesoft.translator.process.Command;
import org.tmatesoft.translator.process.OptionBuilder;
import org.tmatesoft.translator.process.Option;
import org.tmatesoft.translator.process.ReflectiveProcessFactory;
import org.tmatesoft.translator.util.TranslatorException;

public class VersionCommand extends ChainedCommand {

  /**
   * Must stay declared above commandSpec. Static fields initialize in textual order, so moving it
   * below would pass null to addOption.
   */
  static final Option versionOption = Option.create("version", null, false, false);

  public static ReflectiveProcessFactory factory() {
    return ReflectiveProcessFactory.of(commandSpec, CommandOptions2.class, VersionCommand.class);
  }

  static final Command commandSpec = new OptionBuilder().setName((String) null).addOption(versionOption).build();

  public VersionCommand(CancellableCommandContext context, CommandOptions2 options) {
    super(context, options);
  }

  @Override
  protected void doExecute() throws TranslatorException {
    if (((CommandOptions2) getSettings()).isHelpFlag()) {
      getOutput().printVersion();
    } else if (((CommandOptions2) getSettings()).isDefaultMode()) {
      final CommandOptions resolved = ((CancellableCommandContext) getEnvironment()).getCommandOptions(((CommandOptions2) getSettings()).getName());
      // A null lookup ends the run quietly, with no error and no output.
      if (resolved != null) {
        resolved.execute();
      }
    }
  }
}

/*
 * Creates help-command processes, each a CommandOptions built from a parsed SvnOptionsCommand and
 * the registry given to this factory. The options come either from the framework through
 * createProcess or from an optional spec string, which is turned into a command line under the
 * help command's name and parsed here.
 */
package org.tmatesoft.translator.command;

import org.tmatesoft.translator.logging.ErrorLog;
import org.tmatesoft.translator.process.AbstractCommand;
import org.tmatesoft.translator.process.CommandDescriptor;
import org.tmatesoft.translator.process.CommandLine;
import org.tmatesoft.translator.process.CommandLineBuilder;
import org.tmatesoft.translator.process.ProcessEnvironment;
import org.tmatesoft.translator.process.ProcessRegistry;
import org.tmatesoft.translator.process.ReflectiveProcessFactory;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * Factory for the command registered under CommandOptions.HELP_SPEC, creating SvnOptionsCommand
 * options and CommandOptions processes.
 */
public class CommandFactory extends ReflectiveProcessFactory {

    private final ProcessRegistry registry;

    /**
     * Package-private. The superclass receives the help spec together with the descriptor class
     * and the process class it binds.
     */
    CommandFactory(ProcessRegistry registry) {
        super(CommandOptions.HELP_SPEC, SvnOptionsCommand.class, CommandOptions.class);
        this.registry = registry;
    }

    public CommandOptions createCommand(CancellableCommandContext context, SvnOptionsCommand options) {
        return new CommandOptions(context, options, registry);
    }

    /**
     * Builds a command line of the help command's name followed by spec, if spec is not null. If
     * parsing that line fails, the error is logged and null is returned instead of throwing.
     */
    public CommandOptions createCommand(CancellableCommandContext context, String spec) {
        CommandLineBuilder builder = new CommandLineBuilder();
        builder.setCommandName(CommandOptions.HELP_SPEC.getName());
        if (spec != null) {
            builder.addArgument(spec);
        }
        CommandLine command = builder.build();

        SvnOptionsCommand options;
        try {
            options = new SvnOptionsCommand(command);
        } catch (TranslatorException e) {
            ErrorLog.getInstance().logException(e);
            return null;
        }

        return new CommandOptions(context, options, registry);
    }

    /**
     * Both casts expect the framework to pass the context and descriptor types this factory was
     * registered with.
     */
    @Override
    public AbstractCommand createProcess(ProcessEnvironment context, CommandDescriptor descriptor) {
        return createCommand((CancellableCommandContext) context, (SvnOptionsCommand) descriptor);
    }

}

/*
 * Prints help text for the tool's commands, using the settings held by an SvnOptionsCommand and
 * the descriptors in a ProcessRegistry. With empty settings it prints usage for every descriptor.
 * With the help flag it prints help for the one named command. Otherwise it prints help for each
 * path argument in turn.
 */
package org.tmatesoft.translator.command;

import java.util.Iterator;

import org.tmatesoft.translator.process.AbstractCommand;
import org.tmatesoft.translator.process.Command;
import org.tmatesoft.translator.process.OptionBuilder;
import org.tmatesoft.translator.process.ProcessRegistry;
import org.tmatesoft.translator.util.CommandException;
import org.tmatesoft.translator.util.TranslatorException;

public class CommandOptions extends AbstractCommand {

    /**
     * Descriptor built by OptionBuilder with only its name set, to "help".
     */
    static final Command HELP_SPEC = (new OptionBuilder()).setName("help").build();
    private final ProcessRegistry options;

    public CommandOptions(CancellableCommandContext context, SvnOptionsCommand settings, ProcessRegistry options) {
        super(context, settings);
        this.options = options;
    }

    @Override
    public void execute() throws TranslatorException {
        // The empty check comes first, so empty settings always get the full usage listing and the
        // help flag is not consulted.
        if(((SvnOptionsCommand) this.getSettings()).isEmpty()) {
            this.showHelp();
        } else if(((SvnOptionsCommand) this.getSettings()).isHelp()) {
            this.showCommandHelp(((SvnOptionsCommand) this.getSettings()).getName());
        } else {
            Iterator iterator = ((SvnOptionsCommand) this.getSettings()).getPaths().iterator();

            // Paths are handled in order, so an unknown name stops the loop and the names after it
            // get no help output.
            while(iterator.hasNext()) {
                String path = (String)iterator.next();
                this.showCommandHelp(path);
            }
        }

    }

    private void showHelp() throws CommandException {
        this.getOutput().printUsage(this.options.getAllDescriptors());
    }

    /**
     * Looks the name up in the registry and throws CommandException when no descriptor matches,
     * instead of printing nothing.
     */
    private void showCommandHelp(String command) throws TranslatorException {
        Command descriptor = this.options.getDescriptor(command);
        if(descriptor != null) {
            this.getOutput().printCommandHelp(descriptor);
        } else {
            throw CommandException.create("No such command \'%s\'", command);
        }
    }

    /**
     * Each call wraps the given registry in a new CommandFactory.
     */
    public static CommandFactory setCache(ProcessRegistry cache) {
        return new CommandFactory(cache);
    }

}

/*
 * Parses the arguments of a process descriptor, but looks options up only among the options of
 * VersionCommand.commandSpec, not the descriptor's own. When parsing ends, any argument left
 * unmatched fails the whole parse with one CommandException that lists them all. The two query
 * methods then report which mode the parsed line asks for.
 */
package org.tmatesoft.translator.command;

import java.util.Iterator;

import org.tmatesoft.translator.process.Option;
import org.tmatesoft.translator.process.OptionParser;
import org.tmatesoft.translator.process.ProcessDescriptor;
import org.tmatesoft.translator.util.CommandException;
import org.tmatesoft.translator.util.TranslatorException;

public class CommandOptions2 extends OptionParser {

    public CommandOptions2(ProcessDescriptor command) throws TranslatorException {
        super(command);
    }

    @Override
    protected Option findOption(String arg, boolean longName) {
        return findOptionIn(arg, longName, VersionCommand.commandSpec.getOptions());
    }

    @Override
    protected void finishParsing() throws CommandException {
        // For example, leftover arguments "x" and "y" produce the message "Unexpected command
        // arguments: x y".
        if(!this.getUnknownArgs().isEmpty()) {
            StringBuilder names = new StringBuilder();
            names.append("Unexpected command arguments:");
            Iterator iterator = this.getUnknownArgs().iterator();

            while(iterator.hasNext()) {
                String arg = (String)iterator.next();
                names.append(' ');
                names.append(arg);
            }

            throw CommandException.create(names.toString(), new Object[0]);
        }
    }

    /**
     * True when VersionCommand.versionOption was given on the parsed command line.
     */
    final boolean isHelpFlag() {
        return this.hasOption(VersionCommand.versionOption);
    }

    /**
     * True only when neither versionOption nor the help option was given.
     */
    final boolean isDefaultMode() {
        return !this.isHelpFlag() && !this.isHelp();
    }
}

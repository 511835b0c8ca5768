/*
 * Parses the arguments of a command that takes one repository path and reuses the register
 * command's options. It exposes an optional output file, taken from the key option, and an
 * optional committers limit.
 */
package org.tmatesoft.translator.command;

import app.soldevel.Check;

import java.io.File;
import java.util.List;

import org.tmatesoft.translator.process.OptionParser;
import org.tmatesoft.translator.process.Option;
import org.tmatesoft.translator.process.ProcessDescriptor;
import org.tmatesoft.translator.util.CommandException;
import org.tmatesoft.translator.util.TranslatorException;

public class TranslateCommand extends OptionParser implements CredentialsProvider {

    public TranslateCommand(ProcessDescriptor descriptor) throws TranslatorException {
        super(descriptor);
    }

    /**
     * Returns null when the key option is absent; otherwise the value is used as a path.
     */
    final File getOutputFile() {
        String output = getValue(RegisterCommand.KEY_OPTION);
        if (output == null) {
            return null;
        }
        return new File(output);
    }

    /**
     * Returns -1 when the option is absent. For example, "25" gives 25, while "x" throws a
     * CommandException carrying the NumberFormatException.
     */
    final int getCommittersLimit() throws TranslatorException {
        String limit = getValue(RegisterCommand.COMMITTERS_LIMIT_OPTION);
        if (limit == null) {
            return -1;
        }

        try {
            return Integer.parseInt(limit);
        } catch(NumberFormatException e) {
            throw CommandException.create(e, "Invalid --committers-limit value provided");
        }
    }

    @Override
    protected Option findOption(String name, boolean shortName) {
        return findOptionIn(name, shortName, RegisterCommand.REGISTER_COMMAND.getOptions());
    }

    public File getRepositoryPath() {
        List paths = getUnknownArgs();
        Check.check(paths.size() == 1);
        final String spec = (String) paths.get(0);
        return new File(spec);
    }

    /**
     * The committers limit is parsed here with its result discarded, so a malformed value fails
     * during parsing rather than later.
     */
    @Override
    protected void finishParsing() throws TranslatorException {
        if (getUnknownArgs().isEmpty()) {
            throw CommandException.create("Subversion repository path is not specified.");
        }
        if (getUnknownArgs().size() != 1) {
            throw CommandException.create("More than one path specified.");
        }
        getCommittersLimit();
    }

}

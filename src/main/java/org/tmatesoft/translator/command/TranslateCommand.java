package org.tmatesoft.translator.command;

import app.soldevel.ae;

import java.io.File;
import java.util.List;

import org.tmatesoft.translator.process.AbstractOptionsCommand;
import org.tmatesoft.translator.process.CommandOption;
import org.tmatesoft.translator.process.ProcessDescriptor;
import org.tmatesoft.translator.util.CommandException;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * Command-line options for the translate command: exactly one repository path argument plus
 * optional output file and committers limit.
 */
public class TranslateCommand extends AbstractOptionsCommand implements CredentialsProvider {

    public TranslateCommand(ProcessDescriptor descriptor) throws TranslatorException {
        super(descriptor);
    }

    /**
     * Returns null when the option is absent; the path is not checked for existence here.
     */
    final File getOutputFile() {
        String output = getOptionValue(RegisterCommand.KEY_OPTION);
        if (output == null) {
            return null;
        }
        return new File(output);
    }

    /**
     * Returns -1 when the option is absent; any integer, including zero or negatives, is passed
     * through as given.
     */
    final int getCommittersLimit() throws TranslatorException {
        String limit = getOptionValue(RegisterCommand.KEY_OPTION_COMMITTERS_PLACEHOLDER);
        if (limit == null) {
            return -1;
        }

        try {
            return Integer.parseInt(limit);
        } catch(NumberFormatException e) {
            throw CommandException.commandError(e, "Invalid --committers-limit value provided");
        }
    }

    @Override
    protected CommandOption createOption(String name, boolean shortName) {
        return defineOption(name, shortName, RegisterCommand.REGISTER_COMMAND.asOption());
    }

    /**
     * Precondition: validate() has already passed, so exactly one argument is present.
     */
    public File getRepositoryPath() {
        List paths = getArguments();
        ae.a(paths.size() == 1);
        final String spec = (String) paths.get(0);
        return new File(spec);
    }

    @Override
    protected void validate() throws TranslatorException {
        if (getArguments().isEmpty()) {
            throw CommandException.commandError("Subversion repository path is not specified.");
        }
        if (getArguments().size() != 1) {
            throw CommandException.commandError("More than one path specified.");
        }
        // Parsed only for its side effect: a malformed committers limit fails validation up front
        // instead of later.
        getCommittersLimit();
    }

}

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
 * Options for purge: exactly one repository path and an optional --purge flag.
 */
public class PurgeCommand extends AbstractOptionsCommand implements CredentialsProvider {

    static final CommandOption PURGE = CommandOption.of("purge", null, false, true);

    public PurgeCommand(ProcessDescriptor descriptor) throws TranslatorException {
        super(descriptor);
    }

    @Override
    protected CommandOption createOption(String name, boolean shortName) {
        return defineOption(name, shortName, PurgeSpec.SPEC.asOption());
    }

    @Override
    protected void validate() throws CommandException {
        if (getArguments().isEmpty()) {
            throw CommandException.commandError("Subversion repository path is not specified.");
        }
        if (getArguments().size() != 1) {
            throw CommandException.commandError("Too many paths specified.");
        }
    }

    @Override
    public String getName() {
        return PurgeSpec.SPEC.getName();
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

    public boolean isPurge() {
        return hasOption(PURGE);
    }
}

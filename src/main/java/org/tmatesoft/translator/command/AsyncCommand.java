package org.tmatesoft.translator.command;

import java.io.File;

import org.tmatesoft.translator.process.AbstractOptionsCommand;
import org.tmatesoft.translator.process.CommandOption;
import org.tmatesoft.translator.process.ProcessDescriptor;
import org.tmatesoft.translator.util.CommandException;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * Options for a command with one repository path and an --async flag.
 */
public class AsyncCommand extends AbstractOptionsCommand implements CredentialsProvider {

    public static final CommandOption ASYNC = CommandOption.of("async", null, false);

    public AsyncCommand(ProcessDescriptor descriptor) throws TranslatorException {
        super(descriptor);
    }

    @Override
    protected CommandOption createOption(String name, boolean shortName) {
        return defineOption(name, shortName, AsyncSpec.SPEC.asOption());
    }

    @Override
    protected void validate() throws CommandException {
        if (getArguments().isEmpty()) {
            throw CommandException.commandError("Subversion repository path is not specified.");
        }
        if (getArguments().size() != 1) {
            throw CommandException.commandError("More than one path specified.");
        }
    }

    /**
     * Reads the raw argument list and casts its first element to File instead of building a File
     * from a string.
     */
    public File getRepositoryPath() {
        return (File) getRawArguments().get(0);
    }

    public boolean isAsync() {
        return hasOption(ASYNC);
    }
}

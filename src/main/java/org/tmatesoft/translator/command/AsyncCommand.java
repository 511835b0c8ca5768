/*
 * Parses the arguments of a command that takes one Subversion repository path plus an async flag,
 * looking options up in the fetch command's option set.
 */
package org.tmatesoft.translator.command;

import java.io.File;

import org.tmatesoft.translator.process.OptionParser;
import org.tmatesoft.translator.process.Option;
import org.tmatesoft.translator.process.ProcessDescriptor;
import org.tmatesoft.translator.util.CommandException;
import org.tmatesoft.translator.util.TranslatorException;

public class AsyncCommand extends OptionParser implements CredentialsProvider {

    /**
     * Flag with long name async and no short name; isAsync reports whether it was given.
     */
    public static final Option ASYNC = Option.create("async", null, false);

    public AsyncCommand(ProcessDescriptor descriptor) throws TranslatorException {
        super(descriptor);
    }

    /**
     * Long and short names are both resolved against FetchCommand.FETCH's options, so this parser
     * shares that command's option set.
     */
    @Override
    protected Option findOption(String name, boolean shortName) {
        return findOptionIn(name, shortName, FetchCommand.FETCH.getOptions());
    }

    /**
     * Requires exactly one positional argument. None gives the missing-path error, and two or more
     * give the more-than-one error.
     */
    @Override
    protected void finishParsing() throws CommandException {
        if (getUnknownArgs().isEmpty()) {
            throw CommandException.create("Subversion repository path is not specified.");
        }
        if (getUnknownArgs().size() != 1) {
            throw CommandException.create("More than one path specified.");
        }
    }

    /**
     * Call only after finishParsing has passed, since this reads the first positional argument
     * without checking.
     */
    public File getRepositoryPath() {
        return new File((String) getUnknownArgs().get(0));
    }

    public boolean isAsync() {
        return hasOption(ASYNC);
    }
}

/*
 * Parses the shutdown command's arguments. Options are looked up only in ShutdownCommand's option
 * list, and exactly one leftover argument is taken as the Subversion repository path.
 * finishParsing enforces that count, so getRepositoryPath only asserts it. isForce reports whether
 * the force option was given.
 */
package org.tmatesoft.translator.command;

import app.soldevel.Check;

import java.io.File;
import java.util.List;

import org.tmatesoft.translator.process.Option;
import org.tmatesoft.translator.process.OptionParser;
import org.tmatesoft.translator.process.ProcessDescriptor;
import org.tmatesoft.translator.util.CommandException;
import org.tmatesoft.translator.util.TranslatorException;

public class ServerSettings extends OptionParser implements CredentialsProvider {

    static final Option FORCE = Option.create("force", null, false);

    public ServerSettings(ProcessDescriptor descriptor) throws TranslatorException {
        super(descriptor);
    }

    @Override
    protected Option findOption(String name, boolean shortName) {
        return findOptionIn(name, shortName, ShutdownCommand.SHUTDOWN_COMMAND.getOptions());
    }

    @Override
    protected void finishParsing() throws CommandException {
        if (getUnknownArgs().isEmpty()) {
            // No leftover argument and more than one each get their own message; for example,
            // passing two paths gives "More than one path specified."
            throw CommandException.createFormatted("Subversion repository path is not specified.");
        }
        if (getUnknownArgs().size() != 1) {
            throw CommandException.createFormatted("More than one path specified.");
        }
    }

    public File getRepositoryPath() {
        List lists = getUnknownArgs();
        Check.check(lists.size() == 1);
        String arg = (String) lists.get(0);
        // The path is returned as typed and is not made absolute, unlike
        // AbstractCommandOptions.getCloneTarget.
        return new File(arg);
    }

    public boolean isForce() {
        return hasOption(FORCE);
    }
}

/*
 * Parses the arguments of the purge form of uninstall: one repository path plus a purge flag, with
 * options looked up in UninstallCommand.UNINSTALL's option set.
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

public class PurgeCommand extends OptionParser implements CredentialsProvider {

    /**
     * Package-private flag; isPurge reports whether it was given.
     */
    static final Option PURGE = Option.create("purge", null, false, true);

    public PurgeCommand(ProcessDescriptor descriptor) throws TranslatorException {
        super(descriptor);
    }

    @Override
    protected Option findOption(String name, boolean shortName) {
        return findOptionIn(name, shortName, UninstallCommand.UNINSTALL.getOptions());
    }

    @Override
    protected void finishParsing() throws CommandException {
        if (getUnknownArgs().isEmpty()) {
            throw CommandException.create("Subversion repository path is not specified.");
        }
        if (getUnknownArgs().size() != 1) {
            throw CommandException.create("Too many paths specified.");
        }
    }

    /**
     * Reports the uninstall command's name, so anything that uses getName names that command
     * rather than purge.
     */
    @Override
    public String getName() {
        return UninstallCommand.UNINSTALL.getName();
    }

    /**
     * Relies on finishParsing having left exactly one positional argument.
     */
    public File getRepositoryPath() {
        List paths = getUnknownArgs();
        Check.check(paths.size() == 1);
        final String spec = (String) paths.get(0);
        return new File(spec);
    }

    public boolean isPurge() {
        return hasOption(PURGE);
    }
}

/*
 * Parses the arguments of the daemon-side fetch command. Only options declared by
 * FetchCommand.FETCH_REQUEST are recognized, and exactly one positional argument is required;
 * getDaemonFile returns it as a file.
 */
package org.tmatesoft.translator.daemon;

import java.io.File;

import org.tmatesoft.translator.process.Option;
import org.tmatesoft.translator.process.OptionParser;
import org.tmatesoft.translator.process.ProcessDescriptor;
import org.tmatesoft.translator.util.TranslatorException;

public class FetchDaemonCommand extends OptionParser {

    public FetchDaemonCommand(ProcessDescriptor descriptor) throws TranslatorException {
        super(descriptor);
    }

    @Override
    protected Option findOption(String name, boolean usage) {
        return findOptionIn(name, usage, FetchCommand.FETCH_REQUEST.getOptions());
    }

    @Override
    protected void finishParsing() throws TranslatorException {
        // With zero, or two or more, leftover arguments parsing fails. A successful parse
        // therefore always leaves an element for get(0) in getDaemonFile.
        if (getUnknownArgs().size() != 1) {
            throw TranslatorException.createFormatted("Invalid arguments for " +
                    "fetch daemon command %s.", getCommandLine());
        }
    }

    /**
     * True when the async fetch option was given.
     */
    public boolean isFetchAllowed() {
        return hasOption(FetchCommand.ASYNC_OPTION);
    }

    public File getDaemonFile() {
        return (File) getUnknownFiles().get(0);
    }

}

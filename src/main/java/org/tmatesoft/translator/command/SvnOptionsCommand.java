/*
 * Option parser limited to the help options, with no checks after parsing.
 */
package org.tmatesoft.translator.command;

import java.util.List;

import org.tmatesoft.translator.process.Option;
import org.tmatesoft.translator.process.OptionParser;
import org.tmatesoft.translator.process.ProcessDescriptor;
import org.tmatesoft.translator.util.TranslatorException;

public class SvnOptionsCommand extends OptionParser {

    public SvnOptionsCommand(ProcessDescriptor descriptor) throws TranslatorException {
        super(descriptor);
    }

    @Override
    protected Option findOption(String name, boolean visible) {
        return findOptionIn(name, visible, CommandOptions.HELP_SPEC.getOptions());
    }

    @Override
    protected void finishParsing() {
    }

    /**
     * True only when no option was parsed and no argument was left over; a lone path, for example,
     * makes it false.
     */
    final boolean isEmpty() {
        return !hasOptions() && getUnknownArgs().isEmpty();
    }

    /**
     * The leftover arguments double as the list of paths.
     */
    final List getPaths() {
        return getUnknownArgs();
    }
}

package org.tmatesoft.translator.command;

import java.util.List;

import org.tmatesoft.translator.process.CommandOption;
import org.tmatesoft.translator.process.CommandWithOptions;
import org.tmatesoft.translator.process.ProcessDescriptor;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * Option set for Subversion pass-through commands; validate accepts any combination.
 */
public class SvnOptionsCommand extends CommandWithOptions {

    public SvnOptionsCommand(ProcessDescriptor descriptor) throws TranslatorException {
        super(descriptor);
    }

    @Override
    protected CommandOption createOption(String name, boolean visible) {
        return newOption(name, visible, CommandOptions.DEFAULT.getOptionGroup());
    }

    @Override
    protected void validate() {
    }

    /**
     * True only when no options and no arguments were given.
     */
    final boolean isEmpty() {
        return !hasOptions() && getArguments().isEmpty();
    }

    final List getPaths() {
        return getArguments();
    }
}

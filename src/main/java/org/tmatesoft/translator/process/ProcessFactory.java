/*
 * Creates one kind of command in two steps: parseArguments turns a raw process descriptor into a
 * command descriptor, and createProcess builds the command from that descriptor and an
 * environment. matches decides whether the factory handles a given name.
 */
package org.tmatesoft.translator.process;

import org.tmatesoft.translator.util.TranslatorException;

public interface ProcessFactory {

    public Command getDescriptor();

    public boolean matches(String name);

    public CommandDescriptor parseArguments(ProcessDescriptor processDescriptor) throws TranslatorException;

    public AbstractCommand createProcess(ProcessEnvironment environment, CommandDescriptor commandDescriptor)
            throws TranslatorException;

}

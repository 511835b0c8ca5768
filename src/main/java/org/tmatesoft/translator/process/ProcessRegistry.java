/*
 * Keeps process factories in registration order and dispatches each call to the first factory
 * whose matches accepts the name. Parsing and creation look the factory up separately, first by
 * the process descriptor's name and then by the command descriptor's name. Lookups return null
 * when no factory matches.
 */
package org.tmatesoft.translator.process;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.tmatesoft.translator.util.TranslatorException;

public class ProcessRegistry {

    private final List factories;

    public ProcessRegistry() {
        this.factories = new ArrayList();
    }

    /**
     * Linear search. If two factories match the same name, the one registered first always wins,
     * and register does not reject duplicates.
     */
    private ProcessFactory findFactory(String name) {
        for (Iterator it = factories.iterator(); it.hasNext();) {
            ProcessFactory factory = (ProcessFactory) it.next();
            if (factory.matches(name)) {
                return factory;
            }
        }
        return null;
    }

    public void register(ProcessFactory factory) {
        factories.add(factory);
    }

    public boolean isRegistered(String name) {
        return findFactory(name) != null;
    }

    /**
     * Null here means an unknown name; a parse failure instead arrives as a TranslatorException
     * from the factory.
     */
    public CommandDescriptor parseArguments(ProcessDescriptor processDescriptor) throws TranslatorException {
        ProcessFactory factory = findFactory(processDescriptor.getName());
        if (factory == null) {
            return null;
        }
        return factory.parseArguments(processDescriptor);
    }

    /**
     * Looks the factory up again by the parsed descriptor's name, which is expected to equal the
     * name used for parsing.
     */
    public AbstractCommand createProcess(ProcessEnvironment environment, CommandDescriptor commandDescriptor) throws TranslatorException {
        ProcessFactory factory = findFactory(commandDescriptor.getName());
        if (factory == null) {
            return null;
        }
        return factory.createProcess(environment, commandDescriptor);
    }

    public Command getDescriptor(String name) {
        ProcessFactory factory = findFactory(name);
        if (factory != null) {
            return factory.getDescriptor();
        }
        return null;
    }

    /**
     * Builds a new list on each call in registration order, so callers can change it without
     * affecting the registry; a factory registered twice contributes its descriptor twice.
     */
    public List getAllDescriptors() {
        List allDescriptors = new ArrayList();
        for (Iterator iterator = factories.iterator(); iterator.hasNext();) {
            ProcessFactory factory = (ProcessFactory) iterator.next();
            allDescriptors.add(factory.getDescriptor());
        }
        return allDescriptors;
    }

}

/*
 * Implements ProcessFactory through reflection. A handler class with a public constructor taking a
 * ProcessDescriptor parses the arguments, and a command class built from an environment plus that
 * parsed descriptor becomes the AbstractCommand. Name matching compares against the descriptor's
 * name, where null matches only null. Reflection failures become TranslatorException, while a
 * TranslatorException thrown inside a constructor is rethrown unwrapped, so its own message
 * reaches the caller.
 */
package org.tmatesoft.translator.process;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import org.tmatesoft.translator.util.TranslatorException;

public class ReflectiveProcessFactory implements ProcessFactory {

    private final Command descriptor;
    /**
     * Needs a public constructor taking exactly ProcessDescriptor, and its instances must be
     * CommandDescriptor, or parseArguments fails.
     */
    private final Class handlerClass;
    /**
     * Needs a public two-argument constructor that accepts the environment and the parsed
     * descriptor, and its instances must be AbstractCommand.
     */
    private final Class commandClass;

    public static ReflectiveProcessFactory of(Command descriptor, Class handlerClass, Class commandClass) {
        return new ReflectiveProcessFactory(descriptor, handlerClass, commandClass);
    }

    protected ReflectiveProcessFactory(Command descriptor, Class handlerClass, Class commandClass) {
        this.descriptor = descriptor;
        this.handlerClass = handlerClass;
        this.commandClass = commandClass;
    }

    public Command getDescriptor() {
        return descriptor;
    }

    public boolean matches(String name) {
        // equals is called on the descriptor's name, so a null requested name never causes an
        // exception.
        final String actualName = descriptor.getName();
        if (actualName == null) {
            return name == null;
        }
        return actualName.equals(name);
    }

    public CommandDescriptor parseArguments(ProcessDescriptor processDescriptor) throws TranslatorException {
        try {
            // getConstructor finds only public constructors whose parameter type is exactly
            // ProcessDescriptor, not a subtype.
            Constructor daemonDescriptorConstructor = handlerClass.getConstructor(new Class[] {ProcessDescriptor.class});
            return (CommandDescriptor) daemonDescriptorConstructor.newInstance(new Object[] {processDescriptor});
        } catch (NoSuchMethodException e) {
            throw TranslatorException.create(e, "Invalid constructor for class %s", handlerClass.getName());
        } catch (InvocationTargetException e) {
            // Unwrapping passes the constructor's own TranslatorException through unchanged; any
            // other cause is wrapped with a generic parse message.
            Throwable targetException = e.getTargetException();
            if (targetException instanceof TranslatorException) {
                throw (TranslatorException) targetException;
            } else {
                throw TranslatorException.create(e, "Failed to parse arguments: %s", e.getMessage());
            }
        } catch (InstantiationException e) {
            throw TranslatorException
                    .create(e, "Failed to parse arguments: failed to instantiate class '%s'", handlerClass.getName());
        } catch (IllegalAccessException e) {
            throw TranslatorException
                    .create(e, "Failed to parse arguments: illegal access to class '%s'", handlerClass.getName());
        }
    }

    /**
     * The lookup prefers a constructor declared with the runtime classes of both arguments, and
     * otherwise takes a public constructor whose parameter types accept both arguments.
     */
    public AbstractCommand createProcess(ProcessEnvironment environment, CommandDescriptor commandDescriptor)
            throws TranslatorException {
        try {
            Constructor constructor = findCommandConstructor(environment, commandDescriptor);
            return (AbstractCommand) constructor.newInstance(new Object[] {environment, commandDescriptor});
        } catch (NoSuchMethodException e) {
            throw TranslatorException.create(e, "Invalid constructor for class %s", commandClass.getName());
        } catch (InvocationTargetException e) {
            Throwable targetException = e.getTargetException();
            if (targetException instanceof TranslatorException) {
                throw (TranslatorException) targetException;
            } else {
                throw TranslatorException
                        .create(e, "Failed to instantiate command %s", commandDescriptor.getName());
            }
        } catch (InstantiationException e) {
            throw TranslatorException
                    .create(e, "Failed to instantiate command %s", commandDescriptor.getName());
        } catch (IllegalAccessException e) {
            throw TranslatorException
                    .create(e, "Failed to instantiate command %s", commandDescriptor.getName());
        }
    }

    private Constructor findCommandConstructor(ProcessEnvironment environment, CommandDescriptor commandDescriptor)
            throws NoSuchMethodException {
        try {
            // The exact lookup uses the runtime classes: a DefaultProcessEnvironment with a
            // PostReceiveArguments finds PreReceiveHook(DefaultProcessEnvironment,
            // PostReceiveArguments) directly.
            return commandClass.getConstructor(new Class[] {environment.getClass(), commandDescriptor.getClass()});
        } catch (NoSuchMethodException e) {
            // Fallback for constructors declared with supertypes or interfaces, such as
            // (ProcessEnvironment, CommandDescriptor), which the exact lookup misses. The first
            // public two-parameter constructor whose types accept both arguments through
            // isInstance is taken, in the order getConstructors returns them.
            Constructor[] constructors = commandClass.getConstructors();
            for (int i = 0; i < constructors.length; i++) {
                Class[] types = constructors[i].getParameterTypes();
                if (types.length == 2 && types[0].isInstance(environment) && types[1].isInstance(commandDescriptor)) {
                    return constructors[i];
                }
            }
            // With no fitting candidate, the original exception is rethrown, and createProcess
            // reports it as an invalid constructor.
            throw e;
        }
    }

}

/*
 * Creates command exceptions only through its static factories, because the constructor is
 * private; createFormatted simply delegates to create, and both hand the template and arguments to
 * the parent constructor.
 */
package org.tmatesoft.translator.util;

public class CommandException extends ConfigurationException {

    public static CommandException create(String messageTemplate, Object... arguments) {
        return new CommandException(messageTemplate, arguments);
    }

    public static CommandException createFormatted(String messageTemplate, Object... arguments) {
        return create(messageTemplate, arguments);
    }

    private CommandException(String messageTemplate, Object... arguments) {
        super(messageTemplate, arguments);
    }

}

package org.tmatesoft.translator.util;

/**
 * A configuration value that is present but cannot be parsed; the parse failure is kept as the
 * cause and its message is used.
 */
public class InvalidValueException extends ConfigurationException {

    public static InvalidValueException wrap(Throwable cause) {
        // The message is the cause's own, so it is null when the cause carries none.
        return new InvalidValueException(cause, cause.getMessage());
    }

    protected InvalidValueException(Throwable cause, String message) {
        super(cause, message);
    }
}

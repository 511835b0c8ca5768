/*
 * A ConfigurationException subtype with no extra state; both constructors pass their arguments
 * straight to the parent.
 */
package org.tmatesoft.translator.util;

public class InternalException extends ConfigurationException {
    public InternalException(Throwable th, String message, Object... params) {
        super(th, message, params);
    }

    public InternalException(String message, Object... operands) {
        super(message, operands);
    }
}

/*
 * Unchecked configuration error; only the message-only constructor can be called from outside.
 */
package org.tmatesoft.translator.config;

class ConfigException extends RuntimeException {
    private ConfigException(String message, Throwable cause) {
        super(message, cause);
    }

    ConfigException(String message) {
        super(message);
    }
}

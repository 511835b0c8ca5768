/*
 * Holds configuration errors built from a message template and arguments, optionally wrapping a
 * cause. The static factories expose instances only as TranslatorException, while the protected
 * constructors let subclasses such as CommandException and ConfigException reuse the same template
 * handling.
 */
package org.tmatesoft.translator.util;

public class ConfigurationException extends TranslatorException {

    public static TranslatorException create(Throwable e, String messageTemplate, Object... arguments) {
        return new ConfigurationException(e, messageTemplate, arguments);
    }

    public static TranslatorException createFormatted(String messageTemplate, Object... arguments) {
        return new ConfigurationException(messageTemplate, arguments);
    }

    protected ConfigurationException(Throwable e, String messageTemplate, Object... arguments) {
        super(e, messageTemplate, arguments);
    }

    protected ConfigurationException(String messageTemplate, Object... arguments) {
        super(messageTemplate, arguments);
    }

}

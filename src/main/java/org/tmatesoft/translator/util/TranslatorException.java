package org.tmatesoft.translator.util;

import org.tmatesoft.svn.core.SVNAuthenticationException;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.translator.license.LicenseException;

/**
 * The message goes through String.format only when operands are given, so a '%' in a message
 * without operands stays literal.
 */
public class TranslatorException extends Exception {
    private static final long serialVersionUID = 1L;

    public static TranslatorException createEmpty()  {
        return createFormatted(null);
    }

    public static TranslatorException create(Throwable th, String message, Object... operands)  {
        return new TranslatorException(th, message, operands);
    }

    public static TranslatorException createFormatted(String message, Object... operands)  {
        return new TranslatorException(message, operands);
    }

    protected TranslatorException(Throwable th, String message, Object... operands) {
        super(message != null && operands != null && operands.length > 0 ? String.format(message, operands)
            : message != null ? message : null, th);
    }

    protected TranslatorException(String message, Object... operands) {
        super(message != null && operands != null && operands.length > 0 ? String.format(message, operands)
            : message != null ? message : null);
    }

    /**
     * Never returns null. A missing message becomes "".
     */
    @Override
    public String getMessage() {
        String message = super.getMessage();
        return message == null ? "" : message;
    }

    public static TranslatorException createFromCause(Throwable th) {
        return wrap(th, null);
    }

    /**
     * A TranslatorException with no new message is returned as is. A LicenseException is unwrapped
     * to its cause. Authentication failures and unreadable repository configuration become a
     * ConfigurationException with the cause's message, and the message argument is ignored for
     * them. Anything else is wrapped with the given message or the cause's message.
     */
    public static TranslatorException wrap(Throwable th, String message, Object... operands) {
        if (th instanceof TranslatorException && message == null) {        // will do simple rethrow
            return (TranslatorException) th;
        } if (th instanceof LicenseException && th.getCause() != null) {
            return TranslatorException.createFromCause(th.getCause());
        } if (th instanceof SVNException && (th instanceof SVNAuthenticationException ||
                ((SVNException) th).getErrorMessage().getErrorCode().isAuthentication())) {
            return new ConfigurationException(th, th.getMessage());
        } if (th instanceof app.errors.ConfigException) {
            return new ConfigurationException(th, th.getMessage());
        } else {
            return new TranslatorException(th, message != null ? message : th != null ? th.getMessage() : null, operands);
        }
    }
}

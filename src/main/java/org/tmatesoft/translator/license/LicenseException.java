/*
 * Checked exception for registration-key problems. Its message is formatted here, and its cause is
 * built by whichever Logger2 instance is installed, so the cause type follows the installed
 * reporter.
 */
package org.tmatesoft.translator.license;

public class LicenseException extends Exception {

    public LicenseException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Always runs String.format, even with no arguments. The cause comes from the reporter's
     * newException.
     */
    public static LicenseException fromFormat(String message, Object... arguments) {
        Throwable throwable = Logger2.getInstance().newException(message, arguments);
        return new LicenseException(String.format(message, arguments), throwable);
    }

    /**
     * Formats only when arguments are given, so fromMessage("100%") keeps the text as is. The
     * cause comes from newRuntimeException.
     */
    public static LicenseException fromMessage(String message, Object... arguments) {
        Throwable throwable = Logger2.getInstance().newRuntimeException(message, arguments);
        return new LicenseException(arguments != null && arguments.length > 0 ? String.format(message, arguments) : message, throwable);
    }

    /**
     * Reuses the wrapped throwable's own message with an empty argument list, so that message is
     * never formatted. A throwable without a message yields a null message.
     */
    public static LicenseException wrap(Throwable throwable) {
        return wrapWithMessage(throwable, throwable.getMessage());
    }

    public static LicenseException wrapWithMessage(Throwable throwable, String message, Object... arguments) {
        Throwable throwable1 = Logger2.getInstance().wrapException(throwable, message, arguments);
        return new LicenseException(arguments != null && arguments.length > 0 ? String.format(message, arguments) : message, throwable1);
    }
}

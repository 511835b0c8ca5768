/*
 * Routes the shared Logger2 hooks to this application's own logging and exception types. Once
 * install() registers it, error reports go to the ErrorLog and the causes that LicenseException
 * attaches become ConfigurationException or TranslatorException.
 */
package org.tmatesoft.translator.license;

import org.tmatesoft.translator.logging.ErrorLog;
import org.tmatesoft.translator.util.ConfigurationException;
import org.tmatesoft.translator.util.TranslatorException;

public class DefaultErrorReporter extends Logger2 {
    /**
     * Replaces the instance returned by Logger2.getInstance(). Later error reports and exception
     * factories in this package then go through this class.
     */
    public static void install() {
        Logger2.setInstance(new DefaultErrorReporter());
    }

    @Override
    public void error(Throwable throwable, String message, Object... args) {
        ErrorLog.getInstance().logThrowable(throwable, message, args);
    }

    @Override
    public Throwable newException(String message, Object... arguments) {
        return ConfigurationException.createFormatted(message, arguments);
    }

    @Override
    public Throwable newRuntimeException(String message, Object... arguments) {
        return TranslatorException.createFormatted(message, arguments);
    }

    @Override
    public Throwable wrapException(Throwable throwable, String message, Object... arguments) {
        return TranslatorException.wrap(throwable, message, arguments);
    }
}

/*
 * TranslatorException subtype that only forwards a format, its arguments and an optional cause to
 * the superclass.
 */
package org.tmatesoft.translator.util;

public class ChainedException extends TranslatorException {
    
    public ChainedException(Throwable cause, String format, Object... arguments) {
        super(cause, format, arguments);
    }
    
    public ChainedException(String format, Object... arguments) {
        super(format, arguments);
    }
    
}

/*
 * TranslatorException subtype built from a format and arguments, adding nothing else.
 */
package org.tmatesoft.translator.util;

public class FormattedException extends TranslatorException {
    
    public FormattedException(String format, Object... arguments) {
        super(format, arguments);
    }

}

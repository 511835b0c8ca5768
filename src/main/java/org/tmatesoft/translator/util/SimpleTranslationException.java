/*
 * A TranslatorException subtype adding only a public message-and-operands constructor.
 */
package org.tmatesoft.translator.util;

public class SimpleTranslationException extends TranslatorException {
    public SimpleTranslationException(String message, Object... operands) {
        super(message, operands);
    }
}

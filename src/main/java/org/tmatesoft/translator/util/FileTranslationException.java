/*
 * Configuration error tied to one file: the message, format operands and optional cause go to
 * ConfigurationException, and the file is kept for getFile.
 */
package org.tmatesoft.translator.util;

import java.io.File;

public class FileTranslationException extends ConfigurationException {
    private final File file;

    public FileTranslationException(File file, String message, Object... params) {
        super(message, params);

        this.file = file;
    }

    public FileTranslationException(Throwable th, File file, String message, Object... params) {
        super(th, message, params);

        this.file = file;
    }

    public File getFile() {
        return file;
    }
}

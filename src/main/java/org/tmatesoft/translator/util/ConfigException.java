/*
 * Carries a configuration error together with the file it concerns, with or without an underlying
 * cause; the file is fixed at construction and may be null, since neither constructor checks it.
 */
package org.tmatesoft.translator.util;

import java.io.File;

public class ConfigException extends ConfigurationException {

    private final File file;

    public ConfigException(Throwable e, File file, String messageTemplate, Object... arguments) {
        super(e, messageTemplate, arguments);
        this.file = file;
    }

    public ConfigException(File file, String messageTemplate, Object... arguments) {
        super(messageTemplate, arguments);
        this.file = file;
    }

    public File getFile() {
        return file;
    }
}

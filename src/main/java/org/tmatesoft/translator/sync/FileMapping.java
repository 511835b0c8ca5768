/*
 * Holds a source file and a target file together; both are fixed at construction and returned as
 * given.
 */
package org.tmatesoft.translator.sync;

import java.io.File;

public class FileMapping {

    private final File source;
    private final File target;

    public FileMapping(File source, File target) {
        this.source = source;
        this.target = target;
    }

    public File getTarget() {
        return target;
    }

    public File getSource() {
        return source;
    }

}

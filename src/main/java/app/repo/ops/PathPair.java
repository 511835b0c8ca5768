/*
 * Holds a File together with a string, both fixed at construction.
 */
package app.repo.ops;

import java.io.File;

public class PathPair {
    private final File file;
    private final String name;

    /**
     * The parameters argument is stored as the name that getName returns.
     */
    public PathPair(File file, String parameters) {
        this.file = file;
        this.name = parameters;
    }

    public File getFile() {
        return file;
    }

    public String getName() {
        return name;
    }
}

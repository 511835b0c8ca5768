/*
 * Stand-in for an outside Subversion library, written from this project's callers.
 */
package org.tmatesoft.svn.core.internal.wc;

import java.io.File;
import java.nio.file.Files;

/**
 * What is on disk at a path: nothing, a file, a directory, a symbolic link.
 */
public final class SVNFileType {

    public static final SVNFileType NONE = new SVNFileType("none");
    public static final SVNFileType FILE = new SVNFileType("file");
    public static final SVNFileType SYMLINK = new SVNFileType("symlink");
    public static final SVNFileType DIRECTORY = new SVNFileType("directory");
    public static final SVNFileType UNKNOWN = new SVNFileType("unknown");

    private final String name;

    private SVNFileType(String name) {
        this.name = name;
    }

    public static SVNFileType getType(File file) {
        if (file == null) {
            return NONE;
        }
        if (Files.isSymbolicLink(file.toPath())) {
            return SYMLINK;
        }
        if (file.isDirectory()) {
            return DIRECTORY;
        }
        if (file.isFile()) {
            return FILE;
        }
        return file.exists() ? UNKNOWN : NONE;
    }

    @Override
    public String toString() {
        return name;
    }
}

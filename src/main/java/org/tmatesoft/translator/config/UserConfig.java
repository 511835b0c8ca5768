package org.tmatesoft.translator.config;

import java.io.File;

import org.eclipse.jgit.storage.file.FileBasedConfig;
import org.eclipse.jgit.util.FS;

/**
 * A plain jgit file config for files the user's own runs keep (reports, licence data); its type
 * lets ConfigFile reopen such a file the same way.
 */
class UserConfig extends FileBasedConfig {

    UserConfig(File file, FS fs) {
        // Nothing is read from the file until load() is called.
        super(file, fs);
    }
}

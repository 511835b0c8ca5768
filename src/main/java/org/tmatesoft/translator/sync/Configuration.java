/*
 * Describes where a translator repository keeps its settings and files. It supplies the Subversion
 * and Git config snapshots and a factory for the repository context bound to an environment. It
 * also gives the locations of working, logging, runtime, data, hook, database, lock and temporary
 * directories and files, so callers never build these paths themselves.
 */
package org.tmatesoft.translator.sync;

import java.io.File;

import org.tmatesoft.translator.config.ConfigSnapshot;
import org.tmatesoft.translator.util.Environment;
import org.tmatesoft.translator.util.OperatingSystem;

public interface Configuration {

    ConfigSnapshot getSvnSettings();

    ConfigSnapshot getGitSettings();

    /**
     * Each call is given the environment the returned repository context will use for process and
     * file operations.
     */
    AbstractRepository createContext(Environment environment);

    File getInfoFile();

    File getWorkDir();

    File getLogDir();

    File getConfigFile();

    File getRunDir();

    File getDataDir();

    File getFormatFile();

    File getConfigDir();

    File getRunConfigFile();

    File getAuthorsFile();

    File getErrorLogDir();

    File getReportFile();

    File getPidFile();

    File getLibDir();

    File getTempDir();

    File getLinkFile();

    /**
     * Pre-commit hook file for the given operating system. getPostCommitHook does the same for the
     * post-commit hook.
     */
    File getPreCommitHook(OperatingSystem operatingSystem);

    File getSvnDir();

    File getPostCommitMessageFile();

    File getPostCommitHook(OperatingSystem operatingSystem);

    File getDbDir();

    File getUuidFile();

    File getLocksDir();

    File getHooksDir();

    File getPasswdFile();

}

package org.tmatesoft.translator.sync;

import java.io.File;

import org.tmatesoft.translator.config.ConfigSnapshot;
import org.tmatesoft.translator.util.Environment;
import org.tmatesoft.translator.util.OperatingSystem;

/**
 * Per-repository settings snapshots and file layout. createContext builds the repository context
 * for a given environment.
 */
public interface Configuration {

    ConfigSnapshot getSvnSettings();

    ConfigSnapshot getGitSettings();

    AbstractRepository createContext(Environment environment);

    File getRootDir();

    File getWorkDir();

    File getLogDir();

    File getTempDir();

    File getConfigFile();

    File getDataDir();

    File getStateFile();

    File getCacheDir();

    File getLockFile();

    File getRepoDir();

    File getHomeDir();

    File getBackupDir();

    File getGitDir();

    File getMarksDir();

    File getIndexFile();

    File getLinkFile();

    /**
     * Directory chosen for the given operating system. getFileFor does the same for a file.
     */
    File getDirFor(OperatingSystem operatingSystem);

    File getSvnDir();

    File getTreeDir();

    File getFileFor(OperatingSystem operatingSystem);

    File getPidFile();

    File getExportDir();

    File getStagingDir();

    File getSettingsDir();

    File getSnapshotDir();

}

/*
 * Wraps a translator config file as a snapshot in which each subsection under the GIT key
 * describes one remote, and opens that snapshot from a repository's path layout. The two factories
 * differ only in the file passed as the config source: the config file for the repository root,
 * and the log directory for the DB root. Both use the work directory as the lock location.
 * Listing, lookup and removal of remotes all go through the GIT key; getRemote also passes the
 * CORE key.
 */
package org.tmatesoft.translator.repository;

import java.io.File;
import java.util.List;

import org.tmatesoft.translator.config.ConfigFile;
import org.tmatesoft.translator.config.ConfigSnapshot;
import org.tmatesoft.translator.config.SectionKey;
import org.tmatesoft.translator.config.ServerGroup;
import org.tmatesoft.translator.sync.Configuration;

public class RefMappings extends ConfigSnapshot {

    public static RefMappings fromRepositoryRoot(Configuration paths) {
        File backupFile = paths.getConfigFile();
        File lockFile = paths.getWorkDir();

        ConfigFile config = ConfigFile.openFileConfig(backupFile, lockFile);
        return new RefMappings(config);
    }

    public static RefMappings fromDbRoot(Configuration paths) {
        File backupFile = paths.getLogDir();
        File lockFile = paths.getWorkDir();

        ConfigFile config = ConfigFile.openFileConfig(backupFile, lockFile);
        return new RefMappings(config);
    }

    public RefMappings(ConfigFile config) {
        super(config);
    }

    public void removeRefs() {
        for (String remote : (List<String>) listRemoteNames()) {
            getConfig().removeSection(SectionKey.GIT, remote);
        }
    }

    @Override
    public List listRemoteNames() {
        return listSubsections(SectionKey.GIT);
    }

    @Override
    public ServerGroup getRemote(String name) {
        return new ServerGroup(getConfig(), SectionKey.CORE, SectionKey.GIT, name);
    }
}

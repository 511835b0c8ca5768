/*
 * Presents a loaded configuration file as a snapshot with exactly one remote, named "default".
 * Both factories open a file-backed ConfigFile and wrap it. getRemote ignores the requested name
 * and builds its group from the CORE and SVN sections of that one file.
 */
package org.tmatesoft.translator.install;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.tmatesoft.translator.config.ConfigFile;
import org.tmatesoft.translator.config.ConfigSnapshot;
import org.tmatesoft.translator.config.ServerGroup;
import org.tmatesoft.translator.config.SectionKey;
import org.tmatesoft.translator.sync.Configuration;

public class RepositoryConfigContext extends ConfigSnapshot {

	protected RepositoryConfigContext(ConfigFile config) {
		super(config);
	}

	public static RepositoryConfigContext fromConfig(Configuration loader) {
		File tempDir = loader.getWorkDir();
		File localFile = loader.getConfigFile();
		return new RepositoryConfigContext(ConfigFile.openFileConfig(
				localFile, tempDir));
	}

	/**
	 * Opens the file config with the layout's log directory as the first argument and its work
	 * directory as the second, the reverse of the order fromConfig uses.
	 */
	public static RepositoryConfigContext fromRepository(
			SubgitLayout loader) {
		File tempDir = loader.getLogDir();
		File localFile = loader.getWorkDir();
		return new RepositoryConfigContext(ConfigFile.openFileConfig(
				tempDir, localFile));
	}

	@Override
	public List listRemoteNames() {
		return Collections.singletonList("default");
	}

	@Override
	public ServerGroup getRemote(String name) {
		// A new ServerGroup is built on each call, so every name, including unknown ones, maps to
		// the same sections.
		return new ServerGroup(getConfig(), SectionKey.CORE, SectionKey.SVN,
                null);
	}
}

/*
 * Accepts a location when its Git repository root, canonicalized by
 * ConfigLoader.canonicalOrAbsolute, equals the stored file or the stored directory; a null field
 * never matches.
 */
package org.tmatesoft.translator.config;

import java.io.File;

final class PathMatchFilter implements SettingFilter {
	
	final File configFile;
	final File configDir;

	PathMatchFilter(File file, File dir) {
		configFile = file;
		configDir = dir;
	}

	public boolean accept(ConfigLocation location) {
		File canonicalGitDir = ConfigLoader.canonicalOrAbsolute(location.getGitRepositoryRoot());
		
		if (configFile != null && configFile.equals(canonicalGitDir)) {
			return true;
		}
		
		if (configDir != null && configDir.equals(canonicalGitDir)) {
			return true;
		}
		
		return false;
	}
}

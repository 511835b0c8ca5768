package app.repo.ops;

import java.io.File;

import org.eclipse.jgit.util.FS;

import app.soldevel.RepoContext;

import app.errors.RepoException;

/**
 * Helper methods for controlling filesystem access.
 */
public interface FileSystemOps {
	/**
	 * Shared default used when no other environment is supplied.
	 */
	FileSystemOps DEFAULT = new DefaultEnvironment();
	
	boolean isEnabled();
	
	boolean verifyCredentials(RepoContext repo, String userName, String password, boolean saveCredentials) throws RepoException;
	
	FS detectFS();

	/**
	 * Checks whether the file may be written.
	 */
	boolean allowsWrite(File fileToWrite);

	boolean allowsRead(File fileToRead);

	/**
	 * Whether path names are stored in UTF-8 when the repository names no encoding.
	 */
	boolean prefersUtf8();

	boolean supportsFileMode(File gitDir);

	boolean supportsSymlinks(File gitDir);

	boolean getConfigBoolean(RepoContext repo, String section, String name, boolean defaultValue);
}

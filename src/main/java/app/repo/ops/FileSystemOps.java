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
}

package app.repo.core;

import app.bridge.fetch.DeltaEditor;
import app.errors.RepoException;

import java.io.IOException;

import org.tmatesoft.svn.core.SVNException;

/**
 * Adds its own edits to a commit while the commit target directory is open.
 */
public interface EditorHandler {

	/**
	 * Called while the target directory is open, so edits land inside it.
	 */
	void handle(DeltaEditor editor) throws RepoException, IOException, SVNException;
}

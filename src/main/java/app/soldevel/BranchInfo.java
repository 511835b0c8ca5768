package app.soldevel;

import app.bridge.fetch.DeltaEditor;
import app.errors.RepoException;
import app.repo.core.EditorHandler;

import java.io.IOException;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNPropertyValue;

/**
 * Writes the computed merge info as svn:mergeinfo of the directory the commit targets.
 */
public class BranchInfo implements EditorHandler {
	private final MergeInfo mergeInfo;

	public BranchInfo(MergeInfo mergeInfo) {
		this.mergeInfo = mergeInfo;
	}

	public void handle(DeltaEditor editor) throws RepoException, IOException, SVNException {
		// Sets the whole property to the full merge info string, not a change to it. It applies to
		// the directory the editor has open.
		editor.changeDirProperty("svn:mergeinfo", SVNPropertyValue.create(mergeInfo.toMergeInfoString()));
	}
}

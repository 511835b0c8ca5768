/*
 * Receives a tree delta through callbacks shaped like the SVNKit editor, extended with branch-node
 * events. A drive sets the target revision, opens the root, then nests directory and file add or
 * open calls, each matched by a close call. File content arrives as applyTextDelta, a series of
 * textDeltaChunk windows and textDeltaEnd. beginNode or beginNodeRevision and finishNode or
 * endNode bracket the calls that fall inside one branch.
 */
package app.bridge.fetch;

import app.repo.ops.Branch;
import app.errors.CancelException;
import app.errors.RepoException;

import java.io.IOException;
import java.io.OutputStream;

import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.io.diff.SVNDiffWindow;

public interface DeltaEditor
{
	void beginNode(Branch id, String p, long rev) throws RepoException;

	void beginNodeRevision(Branch id, long revision) throws RepoException, SVNException;

	void finishNode() throws RepoException;

	void endNode(Branch id) throws RepoException;

	void targetRevision(long rev) throws CancelException, SVNException;

	void openRoot(long rev) throws RepoException, IOException, SVNException;

	void deleteEntry(String path, long rev) throws RepoException, IOException, SVNException;

	void absentDir(String path) throws RepoException, IOException, SVNException;

	void absentFile(String path) throws RepoException, IOException, SVNException;

	void addDir(String path, String p2, long rev) throws RepoException, IOException, SVNException;

	void openDir(String path, long rev) throws RepoException, IOException, SVNException;

	void changeDirProperty(String name, SVNPropertyValue value) throws RepoException, IOException, SVNException;

	void closeDir() throws RepoException, IOException, SVNException;

	void addFile(String path, String p2, long rev) throws RepoException, IOException, SVNException;

	void openFile(String path, long rev) throws RepoException, IOException, SVNException;

	void changeFileProperty(String path, String name, SVNPropertyValue value) throws RepoException, IOException, SVNException;

	void closeFile(String path, String textChecksum) throws RepoException, IOException, SVNException;

	/**
	 * May return null; a fan-out over several editors keeps the last non-null result.
	 */
	SVNCommitInfo closeEdit() throws RepoException, IOException, SVNException;

	void abortEdit() throws RepoException, IOException, SVNException;

	void applyTextDelta(String path, String baseChecksum) throws RepoException, IOException, SVNException;

	/**
	 * Returns the stream for this diff window's data, or null when the editor takes none.
	 */
	OutputStream textDeltaChunk(String path, SVNDiffWindow diff) throws RepoException, IOException, SVNException;

	void textDeltaEnd(String path) throws RepoException, IOException, SVNException;

	void flush() throws RepoException;

}

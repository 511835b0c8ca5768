/*
 * Implements FetchOptions by delegating each call to a SyncBackend. Capability queries pass
 * straight through, and isEnabled is always true. Every method that changes a work tree except
 * cleanup runs in the same order: flush the context or contexts, call the backend with the working
 * copy's work tree, then reopen. cleanup calls the backend alone.
 */
package app.repo.ops;

import app.soldevel.RepoContext;
import app.soldevel.RevisionTarget;
import app.soldevel.IoUtils;

import app.errors.RepoException;

import java.io.File;
import java.util.List;

import org.eclipse.jgit.util.FS;

/**
 * Filesystem operations delegating to a {@link SyncBackend}.
 */
public class RemoteOperations implements FetchOptions {
	/**
	 * Receives every call; this class only adds the flush and reopen steps around work-tree
	 * changes and the config snapshot in copyConfig.
	 */
	private final SyncBackend backend;
	
	public RemoteOperations(SyncBackend backend) {
		this.backend = backend;
	}
	
	@Override
	public boolean isEnabled() {
		return true;
	}
	
	@Override
	public boolean verifyCredentials(RepoContext repo, String userName, String password, boolean saveCredentials) throws RepoException {
		return backend.verifyCredentials(repo, userName, password, saveCredentials);
	}
	
	@Override
	public FS detectFS() {
		return backend.detectFS();
	}
	
	@Override
	public boolean allowsWrite(File file) {
		return backend.allowsWrite(file);
	}

	@Override
	public boolean allowsRead(File file) {
		return backend.allowsRead(file);
	}

	@Override
	public boolean prefersUtf8() {
		return backend.prefersUtf8();
	}

	@Override
	public boolean supportsFileMode(File gitDir) {
		return backend.supportsFileMode(gitDir);
	}

	@Override
	public boolean supportsSymlinks(File gitDir) {
		return backend.supportsSymlinks(gitDir);
	}

	@Override
	public boolean getConfigBoolean(RepoContext repo, String section, String name, boolean defaultValue) {
		return backend.getConfigBoolean(repo, section, name, defaultValue);
	}
	
	@Override
	public void initialize(RepoContext repo) throws RepoException {
		repo.flush();
		backend.reset(repo.getWorkingCopy().getWorkTree());
		repo.reopen(); 
	}
	
	@Override
	public void rebase(RepoContext repo, RevisionTarget target, ObjectRef expectedHead, ObjectRef newHead) throws RepoException {
		repo.flush();
		backend.updateRef(repo.getWorkingCopy().getWorkTree(), target, expectedHead, newHead);
		repo.reopen(); 
	}
	
	@Override
	public void resetIndex(RepoContext repo, RevisionTarget target, boolean applyRef) throws RepoException {
		// A commit target is used as it is; a named target is first resolved through resolveBlob.
		// The result is compared with HEAD to choose between applyToHead and applyRevision.
		ObjectRef revision = target.isCommit() ? target.getCommit() : repo.resolveBlob(target.getTree());
		// HEAD is looked up before the flush, while the context is still in its current state.
		ObjectRef head = repo.findBlob(BranchName.HEAD);
		repo.flush();
		
		if (revision.equals(head)) {
			backend.applyToHead(repo.getWorkingCopy().getWorkTree(), target, applyRef);
		} else {
			backend.applyRevision(repo.getWorkingCopy().getWorkTree(), target, applyRef);
		}
		
		repo.reopen(); 
	}
	
	@Override
	public void cleanup(RepoContext repo) throws RepoException {
		backend.clean(repo.getWorkingCopy().getWorkTree());
	}

	@Override
	public void reset(RepoContext repo, String name) throws RepoException {
		repo.flush();
		backend.setName(repo.getWorkingCopy().getWorkTree(), name);
		repo.reopen(); 
	}
	
	/**
	 * The remote's svn and git config files are saved before the backend exchange and written back
	 * afterwards, so the exchange does not change them.
	 */
	@Override
	public void copyConfig(RepoContext repo, RepoContext remote) throws RepoException {
		// Both contexts are flushed because the exchange is given both work trees.
		repo.flush();
		remote.flush();
		File svnLogFile = remote.getWorkingCopy().getSvngitConfigFile();
		File gitLogFile = remote.getWorkingCopy().getConfigFile();
		// Snapshots are taken before the exchange; null records that a file did not exist.
		byte[] svnBytes = readBytes(svnLogFile);
		byte[] gitBytes = readBytes(gitLogFile);
		backend.exchange(repo.getWorkingCopy().getWorkTree(), remote.getWorkingCopy().getWorkTree(), repo.listBranchRefs());
		restore(svnLogFile, svnBytes);
		restore(gitLogFile, gitBytes);
		repo.reopen(); 
		remote.reopen(); 
	}

	@Override
	public void configure(RepoContext repo, boolean force, boolean pruneRemotes) throws RepoException {
		repo.flush();
		backend.configure(repo.getWorkingCopy().getWorkTree(), force, pruneRemotes);
		repo.reopen();
	}
	
	@Override
	public void apply(RepoContext repo, List paths) throws RepoException {
		repo.flush();
		backend.setPaths(repo.getWorkingCopy().getWorkTree(), paths);
		repo.reopen();
	}

	/**
	 * Acts if the file existed before or exists after the exchange. It is deleted if it did not
	 * exist before, and otherwise its earlier contents are written back.
	 */
	private void restore(File file, byte[] bytes) throws RepoException {
		// Example: a file absent before and still absent after matches neither side, so no delete
		// is attempted. A file absent before but created by the exchange is deleted.
		if (file.isFile() || bytes != null) {
			if (bytes == null) {
				IoUtils.deleteFile(file);
			} else {
				IoUtils.writeBytes(file, bytes);
			}
		}
	}
	
	private byte[] readBytes(File file) throws RepoException {
		// A directory and a missing path both yield null, which restore treats as "did not exist".
		if (file.isFile()) {
			return IoUtils.readFileBytes(file);
		} else {
			return null;
		}
	}
}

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
	
	/**
	 * Each backend call below is placed between beginUpdate and endUpdate on the repository it
	 * changes.
	 */
	@Override
	public void reset(RepoContext repo) throws RepoException {
		repo.beginUpdate();
		backend.reset(repo.getRefName().getRoot());
		repo.endUpdate(); 
	}
	
	@Override
	public void updateRef(RepoContext repo, RevisionTarget target, ObjectRef expectedHead, ObjectRef newHead) throws RepoException {
		repo.beginUpdate();
		backend.updateRef(repo.getRefName().getRoot(), target, expectedHead, newHead);
		repo.endUpdate(); 
	}
	
	@Override
	public void applyRevision(RepoContext repo, RevisionTarget target, boolean applyRef) throws RepoException {
		// A tree target is resolved to its commit so it can be compared with HEAD.
		ObjectRef revision = target.isCommit() ? target.getCommit() : repo.resolveCommit(target.getTree());
		ObjectRef head = repo.getCommit(BranchName.HEAD);
		repo.beginUpdate();
		
		// A revision equal to HEAD is applied through applyToHead instead of applyRevision.
		if (revision.equals(head)) {
			backend.applyToHead(repo.getRefName().getRoot(), target, applyRef);
		} else {
			backend.applyRevision(repo.getRefName().getRoot(), target, applyRef);
		}
		
		repo.endUpdate(); 
	}
	
	@Override
	public void clean(RepoContext repo) throws RepoException {
		backend.clean(repo.getRefName().getRoot());
	}

	@Override
	public void setName(RepoContext repo, String name) throws RepoException {
		repo.beginUpdate();
		backend.setName(repo.getRefName().getRoot(), name);
		repo.endUpdate(); 
	}
	
	/**
	 * The remote's svn and git log files are saved before the backend exchange and written back
	 * afterwards, so the exchange does not change them.
	 */
	@Override
	public void exchange(RepoContext repo, RepoContext remote) throws RepoException {
		repo.beginUpdate();
		remote.beginUpdate();
		File svnLogFile = remote.getRefName().getSvnLogFile();
		File gitLogFile = remote.getRefName().getGitLogFile();
		byte[] svnBytes = readBytes(svnLogFile);
		byte[] gitBytes = readBytes(gitLogFile);
		backend.exchange(repo.getRefName().getRoot(), remote.getRefName().getRoot(), repo.getBranches());
		restore(svnLogFile, svnBytes);
		restore(gitLogFile, gitBytes);
		repo.endUpdate(); 
		remote.endUpdate(); 
	}

	@Override
	public void configure(RepoContext repo, boolean force, boolean pruneRemotes) throws RepoException {
		repo.beginUpdate();
		backend.configure(repo.getRefName().getRoot(), force, pruneRemotes);
		repo.endUpdate();
	}
	
	@Override
	public void setPaths(RepoContext repo, List paths) throws RepoException {
		repo.beginUpdate();
		backend.setPaths(repo.getRefName().getRoot(), paths);
		repo.endUpdate();
	}

	/**
	 * Only acts if the file exists after the exchange. It is deleted if it did not exist before,
	 * and otherwise its earlier contents are written back.
	 */
	private void restore(File file, byte[] bytes) throws RepoException {
		if (file.isFile()) {
			if (bytes == null) {
				IoUtils.delete(file);
			} else {
				IoUtils.write(file, bytes);
			}
		}
	}
	
	private byte[] readBytes(File file) throws RepoException {
		if (file.isFile()) {
			return IoUtils.read(file);
		} else {
			return null;
		}
	}
}

package app.repo.ops;

import java.io.File;
import java.util.Collection;
import java.util.List;

import app.errors.RepoException;
import app.soldevel.RevisionTarget;

/**
 * An outside client that carries out the changes to a repository's work tree, refs and
 * configuration; each call names the repository by its work tree.
 */
public interface SyncBackend extends FileSystemOps {

	void reset(File workTree) throws RepoException;

	void updateRef(File workTree, RevisionTarget target, ObjectRef expectedHead, ObjectRef newHead)
			throws RepoException;

	/** Applies a target equal to the current HEAD. */
	void applyToHead(File workTree, RevisionTarget target, boolean applyRef) throws RepoException;

	void applyRevision(File workTree, RevisionTarget target, boolean applyRef) throws RepoException;

	void clean(File workTree) throws RepoException;

	void setName(File workTree, String name) throws RepoException;

	void exchange(File workTree, File remoteWorkTree, Collection refs) throws RepoException;

	void configure(File workTree, boolean force, boolean pruneRemotes) throws RepoException;

	void setPaths(File workTree, List paths) throws RepoException;
}

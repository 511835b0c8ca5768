package app.repo.ops;

import app.errors.RepoException;

import java.io.IOException;

import org.tmatesoft.svn.core.SVNException;

/**
 * Told by TreeBuilder when it enters (begin) and leaves (end) a path of the walked trees.
 */
public interface WalkListener {

	/**
	 * Ignores both calls and throws nothing.
	 */
	WalkListener NO_OP = new WalkListener() {
		public void begin(CommitPair pair) {
		}

		public void end(CommitPair pair) {
		}
	};

	void begin(CommitPair pair) throws RepoException, IOException, SVNException;

	void end(CommitPair pair) throws RepoException, IOException, SVNException;
}

package app.repo.ops;

/**
 * The kind of a tree entry, one per Git file mode; MISSING stands for an entry that isn't there.
 */
public enum NodeKind {
	/**
	 * MISSING answers false to every test below.
	 */
	FILE, SYMLINK, TREE, GITLINK, MISSING;

	/** Everything that sorts and is stored as a leaf: files, symlinks and gitlinks. */
	public boolean isFile() {
		return this == FILE || this == SYMLINK || this == GITLINK;
	}

	/** Entries with blob contents. */
	public boolean isBlob() {
		// GITLINK counts as a leaf but has no blob, so it is left out here.
		return this == FILE || this == SYMLINK;
	}

	public boolean isTree() {
		return this == TREE;
	}
}

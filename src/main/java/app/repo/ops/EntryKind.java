package app.repo.ops;

/**
 * The name of an SVN remote, the subsection under which its settings are kept in the config.
 */
public class EntryKind {

	public static final EntryKind DEFAULT = new EntryKind("svn");
	/**
	 * ROOT and DEFAULT are the same object, the "svn" remote.
	 */
	public static final EntryKind ROOT = DEFAULT;
	public static final EntryKind BRANCH = new EntryKind("branch");
	public static final EntryKind NONE = new EntryKind("");

	private final String name;

	public EntryKind(String name) {
		this.name = name;
	}

	/**
	 * Equality goes by name alone, so new EntryKind("svn") equals DEFAULT. The name must not be
	 * null, because equals and hashCode call into it.
	 */
	@Override
	public boolean equals(Object obj) {
		return obj instanceof EntryKind && name.equals(((EntryKind) obj).name);
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}

	@Override
	public String toString() {
		return name;
	}
}

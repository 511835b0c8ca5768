/*
 * A closed set of named event kinds, compared by identity because equals is not overridden; each
 * constant carries a lowercase value that toString returns for messages. Kinds cover directory,
 * file and property edits, deletions, replacements and text deltas, plus broader states such as
 * opened, changed, deleted and committed.
 */
package app.repo.ops;

/**
 * The kind of a per-path progress event; its value names it in messages.
 */
public class ChangeKind {

	public static final ChangeKind OPEN_DIR = new ChangeKind("open_dir");
	public static final ChangeKind ADD_DIR = new ChangeKind("add_dir");
	public static final ChangeKind DIR_PROP = new ChangeKind("dir_prop");
	public static final ChangeKind OPEN_FILE = new ChangeKind("open_file");
	public static final ChangeKind ADD_FILE = new ChangeKind("add_file");
	public static final ChangeKind FILE_PROP = new ChangeKind("file_prop");
	public static final ChangeKind TEXT_CHANGE = new ChangeKind("text_change");
	public static final ChangeKind DELETE = new ChangeKind("delete");
	public static final ChangeKind REPLACE = new ChangeKind("replace");
	public static final ChangeKind DELETE_ENTRY = new ChangeKind("delete_entry");
	public static final ChangeKind CHANGE_FILE_PROPERTY = new ChangeKind("change_file_property");
	public static final ChangeKind APPLY_TEXT_DELTA = new ChangeKind("apply_text_delta");
	public static final ChangeKind CONTENT = new ChangeKind("content");
	public static final ChangeKind OPENED = new ChangeKind("opened");
	public static final ChangeKind CHANGED = new ChangeKind("changed");
	public static final ChangeKind DELETED = new ChangeKind("deleted");
	public static final ChangeKind COMMITTED = new ChangeKind("committed");

	private final String value;

	/**
	 * Protected, so new kinds can come only from subclasses or this package, beyond the constants
	 * above.
	 */
	protected ChangeKind(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return value;
	}
}

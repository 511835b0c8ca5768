/*
 * Holds an immutable set of switches that sync code reads. For example, FilterEditor keeps a Git
 * file such as .gitignore out of a commit only while the matching switch is on.
 */
package app.repo.ops;

/**
 * Which SVN properties a sync translates: externals, ignores, eol-style/mime-type, tags and other
 * properties, and the attributes threshold.
 */
public class Notifier {

	/**
	 * The five-argument constructor uses this threshold.
	 */
	public static final int DEFAULT_SVN_ATTRIBUTES_THRESHOLD = 100;

	/**
	 * Only ignores and eol-style/mime-type translation are on here, and the threshold is 100.
	 */
	public static final Notifier DEFAULT = new Notifier(false, true, true, false, false);

	private final boolean processExternals;
	private final boolean processIgnores;
	private final boolean processEols;
	private final boolean processTags;
	private final boolean processOtherProperties;
	private final int svnAttributesThreshold;

	/**
	 * Delegates to the full constructor with DEFAULT_SVN_ATTRIBUTES_THRESHOLD.
	 */
	public Notifier(boolean processExternals, boolean processIgnores, boolean processEols,
			boolean processTags, boolean processOtherProperties) {
		this(processExternals, processIgnores, processEols, processTags, processOtherProperties,
				DEFAULT_SVN_ATTRIBUTES_THRESHOLD);
	}

	/**
	 * No value is checked, so a zero or negative threshold is stored as given.
	 */
	public Notifier(boolean processExternals, boolean processIgnores, boolean processEols,
			boolean processTags, boolean processOtherProperties, int svnAttributesThreshold) {
		this.processExternals = processExternals;
		this.processIgnores = processIgnores;
		this.processEols = processEols;
		this.processTags = processTags;
		this.processOtherProperties = processOtherProperties;
		this.svnAttributesThreshold = svnAttributesThreshold;
	}

	public boolean isProcessExternals() {
		return processExternals;
	}

	public boolean isProcessIgnores() {
		return processIgnores;
	}

	public boolean isProcessEols() {
		return processEols;
	}

	public boolean isProcessTags() {
		return processTags;
	}

	public boolean isProcessOtherProperties() {
		return processOtherProperties;
	}

	public int getSvnAttributesThreshold() {
		return svnAttributesThreshold;
	}
}

/*
 * Value type for a full ref name such as refs/heads/x, refs/tags/v1 or HEAD. Factories add the
 * refs/heads/ or refs/tags/ prefix to short names, return the shared HEAD instance for "HEAD", and
 * require every other name to start with "refs/". Equality and hash compare the name string.
 * resolve encodes the name into a RefNames with PathUtils, and parse decodes one back.
 */
package app.repo.ops;

import app.soldevel.Check;
import app.soldevel.PathUtils;
import app.errors.ConfigException;

public class BranchName {

	/**
	 * Built directly; every factory returns this instance for "HEAD", so those results compare ==
	 * HEAD.
	 */
	public static final BranchName HEAD = new BranchName("HEAD");
	public static final BranchName MASTER = fromBranchName("master");
	public static final BranchName STASH = fromFullName("refs/stash");

	public static BranchName fromBranchName(String name) {
		Check.requireNonNull(name);
		// A short name "HEAD" becomes HEAD itself, not refs/heads/HEAD.
		if ("HEAD".equals(name))
			return HEAD;
		return fromFullName("refs/heads/" + name);
	}

	/**
	 * Decodes a path-encoded name, as produced by resolve, before the prefix check.
	 */
	static BranchName parse(String ref) throws ConfigException {
		String name = validateName(ref);
		return fromFullName(name);
	}

	public static BranchName fromFullName(String name) {
		Check.requireNonNull(name);
		if (name.equals("HEAD"))
			return BranchName.HEAD;
		// Any other name must start with refs/; a bare "master" fails here, so short names go
		// through fromBranchName.
		Check.check(name.startsWith("refs/"));
		return new BranchName(name);
	}

	/** A null name (a missing config key) gives null. */
	public static BranchName fromString(String name) {
		return name == null ? null : fromFullName(name);
	}

	public static BranchName forTag(String ref) {
		return fromFullName("refs/tags/" + ref);
	}

	private final String name;

	private BranchName(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return getName();
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		BranchName that = (BranchName) o;

		if (!name.equals(that.name))
			return false;

		return true;
	}

	public String getName() {
		return name;
	}

	public RefNames resolve() {
		return RefNames.of(normalizeName(getName()));
	}

	/**
	 * Example: refs/heads/feature/x gives feature/x, dropping the 11-character prefix; HEAD gives
	 * "HEAD".
	 */
	public String getBranchName() {
		Check.check(isBranch());
		if (this == HEAD)
			return HEAD.getName();
		return getName().substring("refs/heads/".length());
	}

	public String getTagName() {
		Check.check(isTag());
		return name.substring("refs/tags/".length());
	}

	/**
	 * HEAD counts as a branch, so getBranchName accepts it.
	 */
	public boolean isBranch() {
		return getName().equals("HEAD")
				|| getName().startsWith("refs/heads/");
	}

	public boolean isTag() {
		return getName().startsWith("refs/tags/");
	}

	private static String normalizeName(String name) {
		return PathUtils.encodePath(name);
	}

	private static String validateName(String name) throws ConfigException {
		return PathUtils.decodePath(name);
	}
}

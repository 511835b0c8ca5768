/*
 * Wraps a path-encoded ref name compared by value; toRef decodes it back into a BranchName.
 */
package app.repo.ops;

import app.errors.ConfigException;

public class RefNames {

	public static final RefNames HEAD = BranchName.HEAD.resolve();

	public static RefNames of(String refname) {
		return new RefNames(refname);
	}

	private final String value;

	private RefNames(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return value;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		RefNames refNames = (RefNames) o;
		if (!value.equals(refNames.value))
			return false;

		return true;
	}

	@Override
	public int hashCode() {
		return value.hashCode();
	}

	public String getValue() {
		return value;
	}

	/**
	 * Throws ConfigException when the stored value does not decode.
	 */
	public BranchName toRef() throws ConfigException {
		return BranchName.parse(getValue());
	}
}

package app.repo.ops;

/**
 * The state of an svn submodule relative to its definition.
 */
public enum StatusType {
	OK, UNKNOWN, NOT_INITIALIZED, NO_HEAD, URL_MISMATCH, SWITCHED
}

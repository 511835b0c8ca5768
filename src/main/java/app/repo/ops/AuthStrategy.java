package app.repo.ops;

/**
 * How a commit carries its author: as the user name of the session (FSFS_BASIC_AUTH_MANAGER), or
 * by setting svn:author once the revision exists (AFTER_TRANSACTION).
 */
public enum AuthStrategy {
    /**
     * The constant names are what valueOf accepts; renaming one changes the accepted text.
     */
    FSFS_BASIC_AUTH_MANAGER, AFTER_TRANSACTION
}

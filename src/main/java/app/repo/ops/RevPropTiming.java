package app.repo.ops;

/**
 * When a commit's svn:date is set: among the revision properties of the transaction
 * (FSFS_WITHIN_TRANSACTION), or once the revision exists (AFTER_TRANSACTION).
 */
public enum RevPropTiming {
    FSFS_WITHIN_TRANSACTION, AFTER_TRANSACTION
}

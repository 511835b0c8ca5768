/*
 * Names one of two points relative to a transaction: within it or after it.
 */
package app.repo.ops;

public enum TransactionMode
{
  FSFS_WITHIN_TRANSACTION,
  AFTER_TRANSACTION
} // enum

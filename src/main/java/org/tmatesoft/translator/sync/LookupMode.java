/*
 * Enumerates two lookup choices: latest revision, or metadata of parents.
 */
package org.tmatesoft.translator.sync;

public enum LookupMode {
  LATEST_REVISION,
  METADATA_OF_PARENTS
}

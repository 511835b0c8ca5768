/*
 * Callback for source metadata events and revision numbers, with shared DEFAULT.
 */
package org.tmatesoft.translator.sync;

public interface RevisionListener {

  public static final RevisionListener DEFAULT = new NoOpSyncListener();

  void onSource(MetadataEvent state);

  void onRevision(long revision);
}

/*
 * RevisionListener whose revision and source callbacks do nothing, for silent runs.
 */
package org.tmatesoft.translator.sync;

final class NoOpSyncListener implements RevisionListener {

    public void onRevision(long revision) {
    }

    public void onSource(MetadataEvent source) {
    }

}

/*
 * Pairs the newest known revision with the last fetched one and tells whether fetching is behind.
 */
package org.tmatesoft.translator.sync;

public class RevisionFetchState {

    /**
     * Package-private so other classes in this package can read it directly.
     */
    final long lastRevision;
    private final long fetchedRevision;

    RevisionFetchState(long lastRevision, long fetchedRevision) {
        this.lastRevision = lastRevision;
        this.fetchedRevision = fetchedRevision;
    }

    /**
     * A last revision of 0 returns false, whatever was fetched. Otherwise last=12 with fetched=10
     * gives true, and last=10 with fetched=10 gives false.
     */
    public boolean hasUnfetchedRevisions() {
        if (lastRevision == 0L) {
            return false;
        }
        return lastRevision > fetchedRevision;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("<fetched=").append(fetchedRevision);
        sb.append("; last=").append(lastRevision);
        sb.append('>');
        return sb.toString();
    }

}

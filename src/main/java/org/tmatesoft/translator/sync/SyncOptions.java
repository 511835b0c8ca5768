/*
 * Holds seven independent flags that choose which parts of a Subversion repository a
 * synchronization takes and how. Two default sets exist, and they differ. DEFAULT turns on tags,
 * branches, trunk, pruning and renames and turns off ignoring authors and shelves. The no-argument
 * constructor calls resetDefaults, which sets the same values except that branches are left off.
 */
package org.tmatesoft.translator.sync;

public class SyncOptions {

    /**
     * This instance is shared and its setters are public, so a change made through it is seen by
     * every holder of DEFAULT.
     */
    public static final SyncOptions DEFAULT = new SyncOptions(true, true, true, true, true, false, false);

    private boolean fetchTags;
    private boolean fetchBranches;
    private boolean fetchTrunk;
    private boolean pruneRemoved;
    private boolean allowRename;
    private boolean ignoreAuthors;
    private boolean useShelves;

    /**
     * The flags are positional: tags, branches, trunk, prune, rename, ignore authors, shelves, the
     * same order DEFAULT uses.
     */
    public SyncOptions(boolean fetchTags, boolean fetchBranches, boolean fetchTrunk, boolean pruneRemoved, boolean allowRename, boolean ignoreAuthors, boolean useShelves) {
        this.fetchTags = fetchTags;
        this.fetchBranches = fetchBranches;
        this.fetchTrunk = fetchTrunk;
        this.pruneRemoved = pruneRemoved;
        this.allowRename = allowRename;
        this.ignoreAuthors = ignoreAuthors;
        this.useShelves = useShelves;
    }

    public SyncOptions() {
        this.resetDefaults();
    }

    /**
     * It can be called on any instance to return to the constructor values, and every flag is set,
     * so no earlier value survives.
     */
    public void resetDefaults() {
        this.setPruneRemoved(true);
        this.setFetchTags(true);
        this.setFetchBranches(false);
        this.setFetchTrunk(true);
        this.setUseShelves(false);
        this.setAllowRename(true);
        this.setIgnoreAuthors(false);
    }

    public boolean getFetchTags() {
        return this.fetchTags;
    }

    public void setFetchTags(boolean fetchTags) {
        this.fetchTags = fetchTags;
    }

    public boolean getFetchBranches() {
        return this.fetchBranches;
    }

    public void setFetchBranches(boolean fetchBranches) {
        this.fetchBranches = fetchBranches;
    }

    public boolean getFetchTrunk() {
        return this.fetchTrunk;
    }

    public void setFetchTrunk(boolean fetchTrunk) {
        this.fetchTrunk = fetchTrunk;
    }

    public boolean getPruneRemoved() {
        return this.pruneRemoved;
    }

    public void setPruneRemoved(boolean pruneRemoved) {
        this.pruneRemoved = pruneRemoved;
    }

    public boolean getAllowRename() {
        return this.allowRename;
    }

    public void setAllowRename(boolean allowRename) {
        this.allowRename = allowRename;
    }

    public boolean getIgnoreAuthors() {
        return this.ignoreAuthors;
    }

    public void setIgnoreAuthors(boolean ignoreAuthors) {
        this.ignoreAuthors = ignoreAuthors;
    }

    public boolean getUseShelves() {
        return this.useShelves;
    }

    public void setUseShelves(boolean useShelves) {
        this.useShelves = useShelves;
    }

}

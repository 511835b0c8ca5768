/*
 * Read-only description of one command: its tree and branch changes, revision number, location,
 * name and merge-info update.
 */
package org.tmatesoft.translator.command2;

import app.soldevel.MergeInfo;

import org.tmatesoft.translator.change.FileChange;

public interface CommandSpec {

    public abstract TreeModification getTreeModification();

    public abstract FileChange getBranchModification();

    public abstract long getRevision();

    public abstract String getLocation();

    public abstract String getName();

    public abstract MergeInfo getMergeInfoUpdate();
}

/*
 * No-op cursor standing for an absent tree: moves return the same cursor, edits are ignored, and
 * reads report an empty level.
 */
package app.repo.tree;

import app.repo.ops.ObjectRef;
import app.repo.ops.SubmoduleRecord;

import java.io.InputStream;
import java.util.Comparator;

import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;

class NullCursor implements EditContext {
    public void enterRoot() {
    }

    public void leaveRoot() {
    }

    public void reset() {
    }

    public void setEntry(SubmoduleRecord record) {
    }

    public void finish() {
    }

    public void setNodeProperty(String name, SVNPropertyValue value) {
    }

    public void setName(String name) {
    }

    public String getName() {
        // Returns null rather than an empty name, unlike TreeReplay at its root.
        return null;
    }

    public void advance() {
    }

    public EditContext enterChild() {
        return this;
    }

    public EditContext enterParent() {
        return this;
    }

    public ObjectRef writeTree() {
        // Nothing is written, so the result is null rather than an id.
        return null;
    }

    public SubmoduleRecord getEntry() {
        // Reads always see DEFAULT, the same record TreeBuilder reports for cursors whose finished
        // flag is false.
        return SubmoduleRecord.DEFAULT;
    }

    public Comparator getComparator() {
        return SubmoduleRecord.ORDER;
    }

    public void sortEntries() {
    }

    public boolean isEmpty() {
        return true;
    }

    public EditContext copy() {
        return EMPTY;
    }

    public InputStream openContents() {
        // Contents read as SVNKit's dummy input stream instead of failing.
        return SVNFileUtil.DUMMY_IN;
    }
}

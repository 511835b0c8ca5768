/*
 * Cursor over one level of an entry tree that is read, stepped through and edited: callers move
 * with advance, enterChild and enterParent, select or replace the current entry with setName and
 * setEntry, and store the level with writeTree. TreeReplay implements it over a stored Git tree,
 * and NullCursor as a no-op.
 */
package app.repo.tree;

import app.errors.RepoException;
import app.repo.ops.ObjectRef;
import app.repo.ops.SubmoduleRecord;

import java.io.InputStream;
import java.util.Comparator;

import org.tmatesoft.svn.core.SVNPropertyValue;

public interface EditContext {
    /**
     * Single shared no-op instance, whose copy returns this same instance.
     */
    EditContext EMPTY = new NullCursor();

    void reset();

    void setEntry(SubmoduleRecord record) throws RepoException;

    void finish() throws RepoException;

    void setNodeProperty(String key, SVNPropertyValue value) throws RepoException;

    ObjectRef writeTree() throws RepoException;
    void setName(String name);
    String getName();

    void advance() throws RepoException;
    void enterRoot();
    void leaveRoot();
    EditContext enterChild() throws RepoException;
    EditContext enterParent() throws RepoException;

    SubmoduleRecord getEntry() throws RepoException;
    Comparator getComparator();
    // Returns true if the tree being built has no entries.
    boolean isEmpty() throws RepoException;
    void sortEntries();
    EditContext copy() throws RepoException;
    // Opens the contents of the object referenced by the current entry.
    InputStream openContents() throws RepoException;
}

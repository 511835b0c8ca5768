/*
 * Presents one level of a stored Git tree as an editable cursor: the constructor loads the direct
 * entries of the base tree into an in-memory EmptyCommitFactory, advance steps through them, and
 * setName with setEntry replaces, adds or deletes entries by name. The atRoot flag, set by
 * enterRoot and cleared by advance or setName, switches getEntry and setEntry from the named child
 * to the level's own record. enterChild opens a new instance on a child tree's id, and writeTree
 * stores the edited level as a tree object, leaving out children with no object id.
 */
package app.repo.tree;

import app.errors.RepoException;
import app.repo.ops.NodeKind;
import app.repo.ops.ObjectRef;
import app.repo.ops.SubmoduleRecord;
import app.soldevel.Check;
import app.soldevel.RepoContext;

import java.io.InputStream;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;

import org.tmatesoft.svn.core.SVNPropertyValue;

public class TreeReplay implements EditContext {
    private final RepoContext repository;
    private final ObjectRef baseId;
    private Iterator entryIterator;
    private SubmoduleRecord currentEntry;
    private final EmptyCommitFactory rootEntries;
    private String currentName;
    private boolean atRoot;

    public TreeReplay(RepoContext repository, ObjectRef baseId) throws RepoException {
        this.repository = repository;
        this.baseId = baseId;
        this.rootEntries = new EmptyCommitFactory();
        this.rootEntries.setCommit(baseId);
        // A null base gives an empty level with no read; otherwise the entries are loaded and
        // sorted by SubmoduleRecord.ORDER.
        if (baseId != null) {
            this.rootEntries.read(repository, baseId, false);
            this.sortEntries();
        }
        this.rootEntries.setUrl("");
        this.currentEntry = this.rootEntries;
        this.entryIterator = this.rootEntries.iterator();
        this.atRoot = false;
    }

    public static EditContext open(RepoContext repository) throws RepoException {
        return new TreeReplay(repository, (ObjectRef) null);
    }

    public void enterRoot() {
        this.atRoot = true;
        this.currentEntry = this.rootEntries;
    }

    public void leaveRoot() {
    }

    /**
     * Re-sorts with TreeBuilder.ENTRY_ORDER and restarts iteration from the first entry; the
     * current entry moves back to the container only while at the root.
     */
    public void reset() {
        this.rootEntries.sort(TreeBuilder.ENTRY_ORDER);
        this.entryIterator = this.rootEntries.iterator();
        if (this.atRoot) {
            this.currentEntry = this.rootEntries;
        }

        this.currentName = null;
    }

    public void advance() {
        this.atRoot = false;
        // Past the last entry the cursor yields DEFAULT instead of throwing.
        this.currentEntry = this.entryIterator.hasNext() ? (SubmoduleRecord) this.entryIterator.next() : SubmoduleRecord.DEFAULT;
        this.currentName = null;
    }

    public EditContext enterChild() throws RepoException {
        SubmoduleRecord entry = this.getEntry();
        // A non-tree entry, DEFAULT included, yields an empty instance, since enterParent builds
        // one from a null id.
        return entry.getState() != NodeKind.TREE ? this.enterParent() : new TreeReplay(this.repository, entry.getCommit());
    }

    public EditContext enterParent() throws RepoException {
        return new TreeReplay(this.repository, (ObjectRef) null);
    }

    public void setName(String name) {
        this.currentName = name;
        this.atRoot = false;
    }

    public String getName() {
        return this.atRoot ? "" : this.currentName;
    }

    /**
     * DEFAULT as the new entry deletes the named child; any other entry first evicts children with
     * both the old and the new name, so the level does not gain a duplicate.
     */
    public void setEntry(SubmoduleRecord subEntry) {
        if (this.atRoot) {
            if (this.currentName != null) {
                this.rootEntries.removeByName(this.currentName);
                if (subEntry != SubmoduleRecord.DEFAULT) {
                    this.rootEntries.removeByName(subEntry.getUrl());
                    this.rootEntries.add(subEntry);
                }

                this.currentEntry = subEntry;
            } else {
                // With no name set at the root, the level's own properties and name are replaced
                // instead of a child.
                Map map = this.rootEntries.getProperties();
                map.clear();
                map.putAll(subEntry.getProperties());
                this.rootEntries.setUrl(subEntry.getUrl());
            }

            // Reset after a root edit so iteration restarts over the updated, re-sorted list.
            this.reset();
        } else {
            this.rootEntries.removeByName(this.currentName);
            if (subEntry != SubmoduleRecord.DEFAULT) {
                this.rootEntries.removeByName(subEntry.getUrl());
                this.rootEntries.add(subEntry);
            }

            this.currentEntry = subEntry;
        }
    }

    public void finish() {
        Check.requireNonNull((Object) this.currentName);
        // Requires a name from setName; an existing child of that name is not removed first.
        this.rootEntries.add(new MemoryNodeInfo(this.currentName, false));
    }

    public void setNodeProperty(String key, SVNPropertyValue value) {
    }

    public ObjectRef writeTree() throws RepoException {
        // Not recursive, so child trees must already carry their ids; an empty level yields null
        // instead of an empty tree object.
        return this.rootEntries.isEmpty() ? null : this.rootEntries.write(this.repository, true, false);
    }

    public SubmoduleRecord getEntry() {
        if (this.atRoot) {
            return this.rootEntries;
        } else if (this.currentName == null) {
            return this.currentEntry;
        } else {
            // Looked up by name on each call, so a name with no matching child reads as DEFAULT.
            this.currentEntry = this.rootEntries.findChild(this.currentName);
            if (this.currentEntry == null) {
                this.currentEntry = SubmoduleRecord.DEFAULT;
            }

            return this.currentEntry;
        }
    }

    public Comparator getComparator() {
        return SubmoduleRecord.ORDER;
    }

    public boolean isEmpty() {
        return this.rootEntries.isEmpty();
    }

    public void sortEntries() {
        this.rootEntries.sort(SubmoduleRecord.ORDER);
    }

    public EditContext copy() throws RepoException {
        // The copy reloads from the base id, so edits made to this instance are not carried over.
        return new TreeReplay(this.repository, this.baseId);
    }

    public InputStream openContents() throws RepoException {
        ObjectRef commit = this.getEntry().getCommit();
        Check.requireNonNull(commit);
        return this.repository.openBlob(commit);
    }
}

/*
 * Edit context that forwards cursor operations to an inner context and reports each change to a
 * ReplayEditor, which keeps property and attribute state for this wrapper's path. Construction can
 * let the editor scan the node and, in recursive mode, creates missing children listed by the
 * editor. Entering a child wraps the new context again with the joined path, so each level reports
 * full paths. A flag records that the selected entry's properties were already loaded, and moving
 * the cursor clears it.
 */
package app.repo.tree;

import app.soldevel.Check;
import app.soldevel.PathUtils;
import app.repo.ops.NodeKind;
import app.repo.ops.ObjectRef;
import app.repo.ops.SubmoduleRecord;
import app.errors.RepoException;

import java.io.InputStream;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.tmatesoft.svn.core.SVNPropertyValue;

/**
 * Edit context related to attribute mapping manager
 */
public class ReplayWrapper implements EditContext {

    private final EditContext inner;

    private final ReplayEditor attributes;

    private final String path;

    private final boolean recursive;

    /**
     * True once getEntry has merged editor properties into the selected entry; cleared by
     * enterRoot, reset, advance, setName and finish.
     */
    private boolean dirty;

    public ReplayWrapper(EditContext target, ReplayEditor attributes, String path, boolean apply, boolean recursive) throws RepoException {
        this.attributes = attributes;
        this.path = path;
        this.recursive = recursive;

        // wrapNode returns the context it was given, so inner is target either way; apply only
        // decides whether the editor scan and listener callbacks run.
        if (apply) {
            this.inner = attributes.wrapNode(target, path, recursive);
        } else {
            this.inner = target;
        }

        // finish existing children lying below "path"
        if (recursive) {
            // A set, so several listed paths that give the same segment create a child only once.
            Set children = new HashSet();

            // convert full path into partial path
            Collection res = attributes.listProperties(target, path);
            for (Iterator it = res.iterator(); it.hasNext();) {
                String item = (String) it.next();
                if (PathUtils.isPathPrefix(item, path, true)) {
                    children.add(PathUtils.segmentAfter(item, path));
                }
            }

            for (Iterator it = children.iterator(); it.hasNext(); ) {
                String name = (String) it.next();

                // set name
                target.setName(name);

                // Only missing children are finished; entries that already exist are left
                // untouched.
                if (target.getEntry().isMissing()) {
                    target.finish();
                }
            }
        }

        // Clearing the name, sorting and resetting must follow the finish calls so new entries
        // take their sorted place and iteration restarts from the first entry.
        target.setName(null);
        target.sortEntries();
        target.reset();

        this.dirty = false;
    }

    public ReplayWrapper(EditContext target, ReplayEditor attributes, String path, boolean recursive) throws RepoException {
        this(target, attributes, path, true, recursive);
    }

    public void enterRoot() {
        this.inner.enterRoot();

        this.dirty = false;
    }

    public void leaveRoot() {
        this.inner.leaveRoot();
        this.attributes.onDirectoryChanged(this.inner, PathUtils.joinPath(this.path, this.getName()));
    }

    public void reset() {
        this.inner.reset();

        this.dirty = false;
    }

    public void advance() throws RepoException {
        // reset status
        this.dirty = false;

        // handle selected entry
        this.inner.advance();

        if (this.inner.getEntry().isMissing()) {
            // The editor is told the wrapper's own path, not the name of the missing entry.
            this.attributes.onFileDeleted(this.inner, this.path);
        }
    }

    public EditContext enterChild() throws RepoException {
        // Scanning always runs for the child, because the four-argument constructor passes apply
        // as true; this value becomes the child's recursive flag and is true only for a recursive
        // wrapper whose current entry is not a file, gitlink or symlink.
        boolean apply = this.recursive && this.inner.getEntry().getState() != NodeKind.FILE &&
            this.inner.getEntry().getState() != NodeKind.GITLINK &&
            this.inner.getEntry().getState() != NodeKind.SYMLINK;
        return new ReplayWrapper(this.inner.enterChild(), this.attributes, this.computeFullPath(), apply);
    }

    public EditContext enterParent() throws RepoException {
        boolean apply = this.recursive && this.inner.getEntry().getState() != NodeKind.FILE &&
            this.inner.getEntry().getState() != NodeKind.GITLINK &&
            this.inner.getEntry().getState() != NodeKind.SYMLINK;
        // Uses the same kind rule as enterChild for the new wrapper's recursive flag.
        return new ReplayWrapper(this.inner.enterParent(), this.attributes, this.path, apply);
    }

    public void setName(String name) {
        // reset dirty flag
        this.dirty = false;

        this.inner.setName(name);
    }

    public String getName() {
        return this.inner.getName();
    }

    public void setEntry(SubmoduleRecord entry) throws RepoException {
        // joined path
        String name = this.inner.getName();
        Check.requireNonNull(name);

        SubmoduleRecord old = this.inner.getEntry();
        String joined = PathUtils.joinPath(this.path, name);

        // markDeleted fires for any missing entry before the identity check, so it runs even when
        // the missing entry is already the current one.
        if (entry.isMissing()) {
            this.attributes.markDeleted(this.inner, joined);
        }

        // Passing the same object skips property diffing and leaves the inner context unchanged.
        if (old == entry) {
            return;
        }

        // Listeners hear of the addition before the property diff is applied.
        if (old.isMissing()) {
            // mark entry as added, if old entry was available
            this.attributes.onFileAdded(this.inner, joined);
        }

        // apply properties
        this.attributes.diffProperties(this.inner, joined, old, entry);

        // set changes
        this.inner.setEntry(entry);
    }

    public void finish() throws RepoException {
        // joined path
        String name = this.inner.getName();
        Check.requireNonNull(name);

        String joined = PathUtils.joinPath(this.path, name);

        // write to storage
        this.inner.finish();

        // Cleared so the next getEntry loads properties for the newly written entry; onFileAdded
        // follows the inner finish so the entry already exists.
        this.dirty = false;

        // mark properties
        this.attributes.onFileAdded(this.inner, joined);
    }

    public void setNodeProperty(String name, SVNPropertyValue val) throws RepoException {
        // joined path
        String path = this.inner.getName();
        Check.requireNonNull(path);
        // Properties are applied under the full path of the selected name.
        path = PathUtils.joinPath(this.path, path);

        // modify property
        this.attributes.applyProperty(this.inner, path, name, val);
    }

    public SubmoduleRecord getEntry() throws RepoException {
        SubmoduleRecord entry = this.inner.getEntry();

        // load properties once per selected entry
        if (!entry.isMissing() && !this.dirty) {
            String name = entry.getUrl();

            // putAll into the record's own map means loaded values overwrite keys already present;
            // a second getEntry on the same selection skips the load because the flag is set.
            entry.getProperties().putAll(this.attributes.loadProperties(this.inner, PathUtils.joinPath(this.path, name)));

            this.dirty = true;

            return entry;
        }

        return entry;
    }

    public ObjectRef writeTree() throws RepoException {
        // finishEdit runs first so attribute files are written into the inner context before the
        // tree is written.
        this.attributes.finishEdit(this.inner, this.path);

        // A non-root wrapper whose scan meets a missing entry before any entry carrying a commit
        // is reported through markAdded and yields null; the root always writes its tree.
        if (this.isFileAhead() && this.path.length() > 0) {
            this.attributes.markAdded(this.inner, this.path);

            return null;
        }

        // actually read content
        return this.inner.writeTree();
    }

    public Comparator getComparator() {
        return this.inner.getComparator();
    }

    public boolean isEmpty() throws RepoException {
        return this.inner.isEmpty();
    }

    public boolean isFileAhead() throws RepoException {
        // Resets and advances the inner cursor, so the previous selection is lost.
        this.inner.reset();

        // advance until an available entry or an entry with a commit is found
        while (true) {
            this.inner.advance();

            // Present entries without a commit are skipped; the loop stops at the first missing
            // entry or the first entry with a commit.
            if (this.inner.getEntry().isMissing()) {
                return true;
            } else if (this.inner.getEntry().getCommit() != null) {
                break;
            }
        }
        return false;
    }

    public void sortEntries() {
        this.inner.sortEntries();
    }

    public EditContext copy() throws RepoException {
        // The copy gets a fresh editor from createCopy, which throws when no factory is set, and
        // runs neither the scan nor child creation.
        return new ReplayWrapper(this.inner.copy(), this.attributes.createCopy(),
            this.path, false, false);
    }

    public InputStream openContents() throws RepoException {
        // Content passes through each listener's filter in list order, each wrapping the previous
        // stream.
        return this.attributes.filterStream(this.inner, this.path, this.inner.openContents());
    }

    public ReplayEditor getAttributes() {
        return this.attributes;
    }

    private String computeFullPath() throws RepoException {
        // A missing entry has no usable URL, so the selected name is used instead.
        String path = this.inner.getEntry().isMissing() ? this.inner.getName() : this.inner.getEntry().getUrl();
        Check.requireNonNull(path);
        return PathUtils.joinPath(this.path, path);
    }
}

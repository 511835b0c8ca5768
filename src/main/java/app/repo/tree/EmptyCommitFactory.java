/*
 * Holds one directory level in memory as an ordered list of child records and converts it to and
 * from Git tree objects. read walks a stored tree with JGit and turns each direct entry into a
 * record, a nested instance for subdirectories, whose state and active flag come from the file
 * mode. write serializes the children, inserts the bytes as a tree object and stores the new id as
 * this node's commit. Serialization sorts a copy of the children by encoded name, with non-file
 * entries compared as name plus '/', so the stored order does not depend on the list order;
 * applyFileMode and modeOf map modes in both directions, with active standing for the executable
 * bit on files.
 */
package app.repo.tree;

import app.errors.RepoException;
import app.repo.ops.NodeKind;
import app.repo.ops.ObjectRef;
import app.repo.ops.SubmoduleRecord;
import app.soldevel.Check;
import app.soldevel.PathUtils;
import app.soldevel.RepoContext;
import app.bridge.fetch.ObjectWriter;
import app.svn.pathencoding.ContentEncoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.eclipse.jgit.treewalk.filter.TreeFilter;

public class EmptyCommitFactory extends MemoryNodeInfo implements Iterable {
    /**
     * Children in insertion order; nested EmptyCommitFactory nodes and plain records are mixed
     * here, and names are not checked for uniqueness.
     */
    private final ArrayList children;

    public EmptyCommitFactory() {
        super(false);
        this.children = new ArrayList();
        // A fresh node has no object id and an empty name, which suits a root; subtrees get their
        // name from addSubtree or read.
        this.setCommit((ObjectRef) null);
        this.setUrl("");
    }

    public Iterator iterator() {
        return this.children.iterator();
    }

    public boolean isEmpty() {
        return this.size() == 0;
    }

    /**
     * Appends without looking for an existing child of the same name; callers that replace an
     * entry remove the old one first.
     */
    public void add(SubmoduleRecord record) {
        this.children.add(record);
    }

    public void remove(SubmoduleRecord record) {
        this.children.remove(record);
    }

    /**
     * Removes only the first child with this exact name; nothing happens when none matches.
     */
    public void removeByName(String key) {
        SubmoduleRecord child = this.findChild(key);
        if (child != null) {
            this.remove(child);
        }
    }

    /**
     * The new subtree starts with no object id, so a parent written with ignoreEmpty leaves it out
     * until the subtree is written itself or by a recursive write.
     */
    public EmptyCommitFactory addSubtree(String key) {
        EmptyCommitFactory child = new EmptyCommitFactory();
        child.setUrl(key);
        child.setActive(false);
        child.setCommit((ObjectRef) null);
        this.children.add(child);
        return child;
    }

    /**
     * Returns null instead of throwing when the name is already taken by a non-tree child, so
     * callers must check for null.
     */
    public EmptyCommitFactory getOrAddSubtree(String key) {
        SubmoduleRecord child = this.findChild(key);
        if (child != null) {
            return child.getState() == NodeKind.TREE ? (EmptyCommitFactory) child : null;
        } else {
            return this.addSubtree(key);
        }
    }

    public MemoryNodeInfo addFile(String key) {
        MemoryNodeInfo child = new MemoryNodeInfo(key, true);
        this.children.add(child);
        return child;
    }

    /**
     * Same contract as getOrAddSubtree: an existing child whose state is not FILE yields null.
     */
    public MemoryNodeInfo getOrAddFile(String key) {
        SubmoduleRecord child = this.findChild(key);
        if (child != null) {
            return child.getState() == NodeKind.FILE ? (MemoryNodeInfo) child : null;
        } else {
            return this.addFile(key);
        }
    }

    /**
     * Linear scan returning the first child whose name equals key exactly, or null once the
     * iterator runs out.
     */
    public SubmoduleRecord findChild(String key) {
        Iterator childIterator = this.children.iterator();

        SubmoduleRecord record;
        do {
            if (!childIterator.hasNext()) {
                return null;
            }

            record = (SubmoduleRecord) childIterator.next();
        } while (!record.getUrl().equals(key));

        return record;
    }

    public ObjectRef write(RepoContext repository) throws RepoException {
        return this.write(repository, false, false);
    }

    /**
     * With recursive set, nested subtrees are written first so each carries its new id before this
     * level is serialized; without it, a subtree still holding a null id is skipped under
     * ignoreEmpty.
     */
    public ObjectRef write(RepoContext repository, boolean ignoreEmpty, boolean recursive) throws RepoException {
        if (recursive) {
            Iterator childIterator = this.children.iterator();

            while (childIterator.hasNext()) {
                SubmoduleRecord record = (SubmoduleRecord) childIterator.next();
                if (record instanceof EmptyCommitFactory) {
                    ((EmptyCommitFactory) record).write(repository, ignoreEmpty, recursive);
                }
            }
        }

        ObjectId id;
        byte[] serialized = this.serialize(ignoreEmpty, repository.getSvnUrlMapper());
        // A fresh inserter per call, flushed after the insert and released in finally even when
        // insert or flush throws.
        ObjectInserter writer = repository.getRepository().newObjectInserter();
        try {
            id = writer.insert(Constants.OBJ_TREE, serialized);
            writer.flush();
        } catch (IOException e) {
            throw RepoException.wrap(e);
        } finally {
            writer.release();
        }
        // The id is stored on this node as well as returned, which lets a parent serialize it as a
        // child entry.
        ObjectRef commit = ObjectRef.fromNonZero(id);
        this.setCommit(commit);
        return commit;
    }

    /**
     * Serializes without skipping any child, then delegates the write; unlike write, it does not
     * record the id on this node.
     */
    public ObjectRef writeTreeWith(ObjectWriter rawWriter, ContentEncoder encoder) throws RepoException, IOException {
        byte[] serialized = this.serialize(false, encoder);
        ObjectId id = rawWriter.writeTree(serialized);
        if (id == null) {
            throw new RepoException("An error occurred while writing tree object");
        } else {
            return ObjectRef.fromNonZero(id);
        }
    }

    public byte[] serialize(boolean ignoreEmpty, ContentEncoder encoder) throws RepoException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Copy the list of children into a new list
        final List sortedChildren = new ArrayList(this.children);
        // Sorting a copy leaves the children list in whatever order callers arranged, for example
        // through sort.
        sortByEncodedName(encoder, sortedChildren);
        Iterator childIterator = sortedChildren.iterator();

        while (childIterator.hasNext()) {
            SubmoduleRecord child = (SubmoduleRecord) childIterator.next();
            ObjectRef commit = child.getCommit();
            // Under ignoreEmpty, children without an object id are left out of the tree entirely.
            if (ignoreEmpty && commit == null) {
                continue;
            }

            // modeOf throws UnsupportedOperationException for any state other than file, symlink,
            // tree or gitlink.
            FileMode mode = modeOf(child);
            String fileName = child.getUrl();
            Check.requireNonNull(commit);
            Check.requireNonNull((Object) fileName);
            // Each entry is written as the octal mode, a space (32), the
            // encoded name, a NUL byte (0) and the raw object id.
            try {
                // copyTo writes the mode as ASCII octal digits, such as 100644 for a regular file
                // or 40000 for a tree.
                mode.copyTo(out);
                out.write(32);
                // The same encoder produced the sort keys, so the entry order matches these name
                // bytes.
                byte[] encodedName = encoder.encode(fileName);
                out.write(encodedName);
                out.write(0);
                if (commit != null) {
                    commit.writeRaw(out);
                } else {
                    ObjectRef.zero().writeRaw(out);
                }
            } catch (IOException e) {
                throw RepoException.wrap(e);
            }
        }
        return out.toByteArray();
    }

    /**
     * Each record is encoded once into a map keyed by the record itself, and EntryComparator looks
     * the bytes up during the sort.
     */
    private static void sortByEncodedName(ContentEncoder encoder, List children) throws RepoException {
        Map order = new HashMap();
        Iterator childIterator = children.iterator();

        while (childIterator.hasNext()) {
            SubmoduleRecord record = (SubmoduleRecord) childIterator.next();
            // Entries that are not files sort as if their name ended with '/'.
            String sortName = record.getState().isFile() ? record.getUrl()
                    : record.getUrl() + '/';
            // Example: a file "a.txt" and a tree "a" compare as "a.txt" against "a/"; when the
            // encoding keeps these characters as single bytes, '.' (0x2E) is below '/' (0x2F), so
            // the file comes first, while a file "a0" (0x30) follows the tree.
            order.put(record, encoder.encode(sortName));
        }

        Collections.sort(children, new EntryComparator(order));
    }

    // Compares two encoded names byte by byte as unsigned values; when one
    // name is a prefix of the other, the shorter one sorts first.
    static int compareNames(byte[] first, byte[] second) {
        // Example: {0x61, 0x80} against {0x61, 0x7F} differs at index 1, where 128 against 127
        // gives a positive result; {0x61} against {0x61, 0x62} matches over the common length and
        // returns -1.
        int commonLength = Math.min(first.length, second.length);
        for (int ix = 0; ix < commonLength; ix++) {
            if (first[ix] != second[ix]) {
                return compareBytes(first[ix], second[ix]);
            }
        }
        if (first.length == second.length) {
            return 0;
        } else if (first.length < second.length) {
            return -1;
        } else {
            return 1;
        }
    }

    // Compares the bytes as unsigned values.
    private static int compareBytes(byte x, byte y) {
        // Masking with 0xFF turns a signed byte such as -128 into 128, so bytes at or above 0x80
        // sort after ASCII ones; the result is the difference, not just its sign.
        return (x & 0xFF) - (y & 0xFF);
    }

    public void read(RepoContext repository, ObjectRef tree) throws RepoException {
        this.read(repository, tree, false);
    }

    /**
     * Entries are appended to the existing children without clearing them, so reading into a
     * non-empty node keeps the old records alongside the new ones.
     */
    public void read(RepoContext repository, ObjectRef treeId, boolean recursive) throws RepoException {
        EmptyCommitFactory child;
        Repository jgitRepository = repository.getRepository();
        ContentEncoder encoder = repository.getSvnUrlMapper();
        this.setCommit(treeId);
        TreeWalk treeWalk = new TreeWalk(jgitRepository);
        treeWalk.reset();
        try {
            treeWalk.addTree(ObjectRef.unwrap(treeId));
        } catch (IOException e) {
            throw new RepoException("Cannot parse tree " + String.valueOf(treeId), e);
        }
        // Non-recursive walk: only the direct entries of this tree are visited, and nested levels
        // are read below through each child's own id.
        treeWalk.setRecursive(false);
        treeWalk.setFilter(TreeFilter.ALL);
        try {
            while (treeWalk.next()) {
                // The raw path is decoded with the repository's encoder, and baseName keeps only
                // its last segment.
                String name = PathUtils.baseName(encoder.decode(treeWalk.getRawPath()));
                FileMode mode = treeWalk.getFileMode(0);
                ObjectRef commitRef = ObjectRef.fromNonZero(treeWalk.getObjectId(0));
                MemoryNodeInfo currentNode;
                if (mode == FileMode.TREE) {
                    currentNode = new EmptyCommitFactory();
                } else {
                    currentNode = new MemoryNodeInfo();
                }
                currentNode.setUrl(name);
                currentNode.setCommit(commitRef);
                // applyFileMode throws UnsupportedOperationException for modes other than regular,
                // executable, symlink, tree and gitlink, which aborts the read.
                applyFileMode(currentNode, mode);
                if (currentNode.getState().isTree() && !FileMode.TREE.equals(mode)) {
                    Check.getLogger().log("A record with mode " + mode.toString() + " is considered as \"tree\" in " + treeId);
                }
                this.add(currentNode);
            }
        } catch (IOException e) {
            throw RepoException.wrap(e);
        }
        // Each nested node is read from the id set during the walk, one child fully before the
        // next.
        if (recursive) {
            Iterator childIterator = this.children.iterator();

            while (childIterator.hasNext()) {
                SubmoduleRecord record = (SubmoduleRecord) childIterator.next();
                if (record instanceof EmptyCommitFactory) {
                    child = (EmptyCommitFactory) record;
                    child.read(repository, child.getCommit(), recursive);
                }
            }
        }
    }

    public int size() {
        return this.children.size();
    }

    /**
     * Reorders the children list itself; serialize ignores this order and sorts its own copy.
     */
    public void sort(Comparator comparator) {
        Collections.sort(this.children, comparator);
    }

    private static void applyFileMode(SubmoduleRecord node, FileMode mode) {
        // For files, active carries the executable bit: false for a regular file, true for an
        // executable one; symlink, tree and gitlink leave the flag untouched.
        if (mode == FileMode.REGULAR_FILE) {
            node.setState(NodeKind.FILE);
            node.setActive(false);
        } else if (mode == FileMode.EXECUTABLE_FILE) {
            node.setState(NodeKind.FILE);
            node.setActive(true);
        } else if (mode == FileMode.SYMLINK) {
            node.setState(NodeKind.SYMLINK);
        } else if (mode == FileMode.TREE) {
            node.setState(NodeKind.TREE);
        } else {
            if (mode != FileMode.GITLINK) {
                throw new UnsupportedOperationException();
            }

            node.setState(NodeKind.GITLINK);
        }

    }

    private static FileMode modeOf(SubmoduleRecord record) {
        NodeKind state = record.getState();
        if (state == NodeKind.FILE) {
            // Inverse of applyFileMode for files: an active FILE is written as executable.
            return record.isActive() ? FileMode.EXECUTABLE_FILE : FileMode.REGULAR_FILE;
        } else if (state == NodeKind.SYMLINK) {
            return FileMode.SYMLINK;
        } else if (state == NodeKind.TREE) {
            return FileMode.TREE;
        } else if (state == NodeKind.GITLINK) {
            return FileMode.GITLINK;
        } else {
            throw new UnsupportedOperationException();
        }
    }
}

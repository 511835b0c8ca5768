/*
 * In-memory, mutable node record holding a name, an object reference, a node kind, an active flag
 * and a property map; isMissing always returns false. Ordering treats every non-file node as if
 * its name ended in '/', so a tree sorts next to the paths beneath it rather than by its bare
 * name.
 */
package app.repo.tree;

import app.soldevel.Check;
import app.repo.ops.NodeKind;
import app.repo.ops.ObjectRef;
import app.repo.ops.SubmoduleRecord;

import java.util.HashMap;
import java.util.Map;

import org.tmatesoft.svn.core.SVNPropertyValue;

/**
 * In-memory node record. isMissing is always false, and active may be set only on file kinds.
 */
public class MemoryNodeInfo implements SubmoduleRecord, Comparable {

    private ObjectRef descriptor;

    private String name;

    private boolean dirtyFlag;

    private NodeKind kind;

    private Map properties;

    public MemoryNodeInfo() {
        this(false);
    }

    /**
     * Name starts as null; the no-argument constructor goes through here and builds a tree.
     */
    public MemoryNodeInfo(boolean file) {
        this(null, file);
    }

    public MemoryNodeInfo(String path, boolean file) {
        this.name = path;
        this.descriptor = null;
        this.dirtyFlag = false;
        // Only FILE or TREE can be chosen here; any other kind has to be set through setState.
        this.kind = file ? NodeKind.FILE : NodeKind.TREE;

        this.properties = new HashMap();
    }

    /**
     * Example: file "a.txt" against tree "a" compares "a.txt" with "a/", and '.' sorts before '/',
     * so the file comes first; a null argument returns 1, placing null before every record.
     */
    public int compareNodes(MemoryNodeInfo obj) {
        if (this == obj) {
            return 0;
        }
        // verify null
        if (obj == null) {
            return 1;
        }
        // non-file nodes compare with a trailing '/'
        return (this.kind.isFile() ? this.name : (this.name + '/')).
            compareTo(
            !obj.getState().isFile() ? (obj.name + '/') : obj.name
        );
    }

    public void setCommit(ObjectRef commit) {
        this.descriptor = commit;
    }

    public void setProperty(String key, SVNPropertyValue value) {
        // update properties
        if (value != null) {
            this.properties.put(key, value);
        } else {
            this.properties.remove(key);
        }
    }

    /**
     * Creates copy of current record
     */
    public SubmoduleRecord copy() {
        MemoryNodeInfo copy = new MemoryNodeInfo();
        copy.setCommit(this.getCommit());
        copy.setUrl(this.getUrl());
        // The copy starts as a tree, so the kind must be set before setActive, whose check accepts
        // true only on a file kind.
        copy.setState(this.getState());
        copy.setActive(this.isActive());

        // copy properties
        copy.properties = new HashMap(this.getProperties());

        return copy;
    }

    public ObjectRef getCommit() {
        return this.descriptor;
    }

    public void setUrl(String path) {
        this.name = path;
    }

    public String getUrl() {
        return name;
    }

    public NodeKind getState() {
        return this.kind;
    }

    public boolean isMissing() {
        return false;
    }

    /**
     * Map of properties
     */
    public Map getProperties() {
        // Returns the backing map itself, so callers that change it change this record.
        return this.properties;
    }

    public void setActive(boolean d) {
        // The check runs against the current kind, so a record must become a file before it can be
        // marked active.
        Check.check(!d || this.kind.isFile());
        this.dirtyFlag = d;
    }

    public void setState(NodeKind s) {
        this.kind = s;
    }

    public boolean isActive() {
        return dirtyFlag;
    }

    @Override
    public String toString() {
        return this.name;
    }

    public int compareTo(Object o) {
        MemoryNodeInfo info = (MemoryNodeInfo) o;
        return this.compareNodes(info);
    }
}

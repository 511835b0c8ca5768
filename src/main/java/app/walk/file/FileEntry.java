/*
 * Adapts a plain file or directory to SubmoduleRecord, so a working-tree listing can be walked
 * like stored tree entries. Its kind comes from the file system, and all its other fields are
 * fixed.
 */
package app.walk.file;

import app.repo.ops.NodeKind;
import app.repo.ops.ObjectRef;
import app.repo.ops.SubmoduleRecord;

import java.io.File;
import java.util.Map;

import org.tmatesoft.svn.core.SVNPropertyValue;

/**
 * Read-only view of one File. Every setter ignores its input, isMissing is always false and copy
 * returns the same object.
 */
public class FileEntry
    implements SubmoduleRecord
{
    private final File file;

    public FileEntry(File file)
    {
        this.file = file;
    }

    public String getUrl()
    {
        // Returns only the last path segment. FileTreeWalker joins it onto its base path when it
        // descends.
        return file.getName();
    }

    public void setProperty(String propName, SVNPropertyValue newValue)
    {
    }

    public void setUrl(String url)
    {
    }

    public void setCommit(ObjectRef commit)
    {
    }

    public void setState(NodeKind state)
    {
    }

    public void setActive(boolean active)
    {
    }

    public boolean isActive()
    {
        return false;
    }

    public ObjectRef getCommit()
    {
        return null;
    }

    public NodeKind getState()
    {
        // Queries the file system on every call, so the kind follows the file if it changes on
        // disk.
        return file.isDirectory() ? NodeKind.TREE : NodeKind.FILE;
    }

    public boolean isMissing()
    {
        return false;
    }

    public Map getProperties()
    {
        return NO_PROPERTIES;
    }

    public SubmoduleRecord copy()
    {
        return this;
    }
}

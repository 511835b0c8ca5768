/*
 * Walks one directory of the working tree as a read-only EditContext. reset lists the directory
 * under root/basePath, leaves out the top-level .git and sorts the entries with
 * SubmoduleRecord.ORDER; advance then steps through them. enterChild opens a new walker on the
 * subdirectory named by the current entry. setEntry, setNodeProperty and writeTree have no effect,
 * and copy returns this same walker, so copies share one position.
 */
package app.walk.file;

import app.soldevel.IoUtils;
import app.soldevel.PathUtils;
import app.soldevel.RepoContext;
import app.errors.RepoException;
import app.repo.ops.ObjectRef;
import app.repo.ops.SubmoduleRecord;
import app.repo.tree.EditContext;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.tmatesoft.svn.core.SVNPropertyValue;

public class FileTreeWalker
    implements EditContext
{
    private final RepoContext workspace;
    private final File root;
    private List entries;
    private Iterator entryIterator;
    private String basePath;
    private String name;
    private SubmoduleRecord current;
    /**
     * True after enterRoot, which makes getName and getEntry describe the directory itself.
     * setName, advance and reset clear it.
     */
    private boolean atSelf;

    public FileTreeWalker(RepoContext workspace)
    {
        this(workspace, "");
    }

    public FileTreeWalker(RepoContext workspace, String basePath)
    {
        this.workspace = workspace;
        root = workspace.getWorkingCopy().getWorkTree();
        entries = new ArrayList();
        this.basePath = basePath;
        // Builds the listing at once, so the walker is ready without a separate reset.
        reset();
    }

    public void reset()
    {
        File dir = new File(root, basePath);
        entries.clear();
        // The list is rebuilt from disk on every reset, so files created or removed since
        // construction appear after the next reset.
        collectEntries(dir);
        sortEntries();
        entryIterator = entries.iterator();
        name = null;
        current = new FileEntry(dir);
        atSelf = false;
    }
    
    public void setEntry(SubmoduleRecord entry) {
    }

    public void finish()
    {
    }
    
    public void setNodeProperty(String propName, SVNPropertyValue revision) {
    }

    public ObjectRef writeTree()
    {
        return null;
    }

    public void setName(String name)
    {
        this.name = name;
        atSelf = false;
    }

    public String getName()
    {
        // Returns only a name set by setName, or "" at the root. advance clears the name, so this
        // is not the current file's name.
        if (atSelf)
            return "";
        else
            return name;
    }

    public void advance()
    {
        atSelf = false;
        // Past the last entry, current becomes SubmoduleRecord.DEFAULT rather than failing, so
        // advance may be called beyond the end.
        current = entryIterator.hasNext() ? ((SubmoduleRecord) (entryIterator.next())) : SubmoduleRecord.DEFAULT;
        name = null;
    }

    public void enterRoot()
    {
        atSelf = true;
        current = new FileEntry(new File(root, basePath));
    }

    public void leaveRoot()
    {
    }

    public EditContext enterChild()
    {
        // Descends using the current entry's file name, not a name given to setName. Example:
        // basePath "src" with current entry "main" gives a walker on the join of "src" and "main".
        return new FileTreeWalker(workspace, PathUtils.joinPath(basePath, getEntry().getUrl()));
    }

    public EditContext enterParent()
    {
        // Moving to a parent is not supported, so EMPTY is returned.
        return EMPTY;
    }

    public SubmoduleRecord getEntry()
    {
        if (atSelf)
            return new FileEntry(new File(root, basePath));
        else
            return current;
    }

    public Comparator getComparator()
    {
        return SubmoduleRecord.ORDER;
    }

    public boolean isEmpty()
    {
        return entries.isEmpty();
    }

    public boolean isRecursive()
    {
        return false;
    }

    public void sortEntries()
    {
        Collections.sort(entries, getComparator());
    }

    public EditContext copy()
    {
        return this;
    }

    public InputStream openContents()
        throws RepoException
    {
        try
        {
            // Opens the walker's own base path, so this reads file contents only when basePath
            // names a file.
            return new BufferedInputStream(new FileInputStream(new File(root, basePath)));
        }
        catch (FileNotFoundException e)
        {
            throw RepoException.wrap(e);
        }
    }

    private void collectEntries(File dir)
    {
        for (Iterator it = Arrays.asList(IoUtils.listFilesSorted(dir)).iterator(); it.hasNext();)
        {
            File child = (File)it.next();
            // the top-level .git directory is not part of the tree
            if (basePath.length() != 0 || !".git".equals(child.getName()))
            {
                FileEntry entry = new FileEntry(child);
                entries.add(entry);
            }
        }
    }
}

package app.bridge.fetch;

import app.errors.RepoException;

import java.io.IOException;

import org.tmatesoft.svn.core.SVNException;

/**
 * An add or open step for one path, replayable against a DeltaEditor.
 */
class DefaultEditItem implements EditItem
{
    private final String path;
    private boolean       file;
    private final boolean add;
    private final String  copyFrom;
    private final long    copyRev;


    /**
     * Creates an opener without given copy source information
     *
     * @param path      the path to open
     * @param isFile    whether this is a file.
     * @param add       whether this an add or open.
     */
    private DefaultEditItem(final String path, final boolean isFile, final boolean add)
    {
        this.path     = path;
        this.file     = isFile;
        this.add      = add;
        this.copyFrom = null;
        this.copyRev  = -1;
    }


    /**
     * Creates an opener with given copy source information
     *
     * @param path          the path to open/add
     * @param isFile        whether this is a file.
     * @param add           whether this an add or open.
     * @param copyFrom      copy source path
     * @param copyRev       copy source revision
     */
    DefaultEditItem(
        final String path,
        final boolean isFile,
        final boolean add,
        final String copyFrom,
        final long copyRev)
    {
        this.path     = path;
        this.file     = isFile;
        this.add      = add;
        this.copyFrom = copyFrom;
        this.copyRev  = copyRev;
    }


    
    public String getPath()
    {
        return path;
    }

    
    public boolean isFile()
    {
        return file;
    }

    
    public boolean isDirectory()
    {
        return !file;
    }

    
    public String getCopyFrom()
    {
        return copyFrom;
    }

    
    public long getCopyRev()
    {
        return copyRev;
    }

    
    /**
     * Equality and hash use the path alone, so an add and an open of the same path count as the
     * same item.
     */
    @Override
    public boolean equals(final Object other)
    {
        if (this == other)
            return true;

        if (other == null || getClass() != other.getClass())
            return false;

        final DefaultEditItem otherItem = (DefaultEditItem) other;
        if (!path.equals(otherItem.path))
            return false;

        return true;
    }

    
    @Override
    public String toString()
    {
        return (add ? "add" : "open") +
            (file ? " file " : " dir ") + path;
    }

    
    @Override
    public int hashCode()
    {
        return path.hashCode();
    }


    
    /**
     * Add passes the copy source; open passes the given revision instead.
     */
    public void applyOpen(DeltaEditor editor, long rev)
        throws RepoException, IOException, SVNException
    {
        if (file)
        {
            if (add)
                editor.addFile(path, copyFrom, copyRev);
            else
                editor.openFile(path, rev);
            return;
        }

        if (add)
            editor.addDir(path, copyFrom, copyRev);
        else
            editor.openDir(path, rev);
    }


    
    public void applyNoop(DeltaEditor editor) {}


    
    public void applyClose(DeltaEditor editor, final String md5Sum)
        throws RepoException, IOException, SVNException
    {
        if (file)
            editor.closeFile(path, md5Sum);
        else
            editor.closeDir();
    }


    
    /**
     * The kind stays mutable because file or directory may only be known after creation.
     */
    public void setFile(boolean file)
    {
        this.file = file;
    }


    
    public int comparePath(EditItem other)
    {
        // A null item sorts before every non-null one.
        if (other == null)
            return 1;               //non-null after null

        return path.compareTo(other.getPath());
    }


    
    /**
     * Throws ClassCastException for anything that is not an EditItem.
     */
    public int compareTo(Object other)
    {
        return comparePath((EditItem)other);
    }
}

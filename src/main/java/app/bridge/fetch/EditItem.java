/*
 * One path operation that can replay itself on a DeltaEditor: applyOpen adds or opens the file or
 * directory, applyClose closes it, and items order by path through Comparable.
 */
package app.bridge.fetch;

import app.errors.RepoException;

import java.io.IOException;

import org.tmatesoft.svn.core.SVNException;

public interface EditItem extends Comparable
{
    public String getPath();
    public boolean isFile();
    public boolean isDirectory();
    public String getCopyFrom();
    public long getCopyRev();
    void applyOpen(DeltaEditor editor, long rev)
        throws RepoException, IOException, SVNException;
    void applyNoop(DeltaEditor editor);
    void applyClose(DeltaEditor editor, final String md5Sum)
        throws RepoException, IOException, SVNException;
    void setFile(boolean file);
}

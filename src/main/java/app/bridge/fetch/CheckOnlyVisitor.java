/*
 * Forwards each directory and file visit straight to the sink under the item's own path, after a
 * kind check on the item. Every add and open returns false. This is the only difference from
 * RecurseVisitor, whose methods make the same sink calls but return true.
 */
package app.bridge.fetch;

import java.io.IOException;

import org.tmatesoft.svn.core.SVNException;

import app.errors.RepoException;
import app.soldevel.Check;

class CheckOnlyVisitor implements EditCallback
{
    //--- EditCallback INTERFACE ------------------------------------------------

    public boolean visitAddDir(DeltaEditor sink, EditItem input, String copyPath, long copyRev)
            throws RepoException, IOException, SVNException
    {
        Check.checkWithMessage(input.isDirectory(), input.getPath() + " is not a directory");
        
        // The copy source and revision are passed through unchanged, so an add with history
        // reaches the sink with its copy-from details.
        sink.addDir(input.getPath(), copyPath, copyRev);
        return false;
    }

    public boolean visitOpenDir(DeltaEditor sink, EditItem input, long baseRev)
            throws RepoException, IOException, SVNException
    {
        Check.checkWithMessage(input.isDirectory(), input.getPath() + " is not a directory");
        
        // The base revision from the visit goes to the sink as given.
        sink.openDir(input.getPath(), baseRev);
        return false;
    }

    public void visitCloseDir(DeltaEditor sink, EditItem input)
            throws RepoException, IOException, SVNException
    {
        Check.checkWithMessage(input.isDirectory(), input.getPath() + " is not a directory");

        // closeDir takes no path, so it closes whichever directory the sink currently has
        // innermost; add/open and close visits must stay nested.
        sink.closeDir();
    }

    public boolean visitAddFile(DeltaEditor sink, EditItem input, String copyPath, long copyRev)
            throws RepoException, IOException, SVNException
    {
        Check.checkWithMessage(input.isFile(), input.getPath() + " is not a file");
        
        // Like addDir, the copy-from path and revision pass through untouched.
        sink.addFile(input.getPath(), copyPath, copyRev);
        return false;
    }

    public boolean visitOpenFile(DeltaEditor sink, EditItem input, long baseRev)
            throws RepoException, IOException, SVNException
    {
        Check.checkWithMessage(input.isFile(), input.getPath() + " is not a file");

        sink.openFile(input.getPath(), baseRev);
        return false;
    }

    public void visitCloseFile(DeltaEditor sink, EditItem input, String md5Checksum)
            throws RepoException, IOException, SVNException
    {
        Check.checkWithMessage(input.isFile(), input.getPath() + " is not a file");

        // Unlike closeDir, file close names the path and carries the checksum from the visit.
        sink.closeFile(input.getPath(), md5Checksum);
    }
}

/*
 * Forwards each directory and file visit to the sink under the item's own path and returns true
 * from every add and open. Close calls also go to the sink: closeDir without a path, and closeFile
 * with the path and checksum. Each call is preceded by a Check.checkWithMessage on the item's
 * kind, with a message naming the path.
 */
package app.bridge.fetch;

import java.io.IOException;

import org.tmatesoft.svn.core.SVNException;

import app.errors.RepoException;
import app.soldevel.Check;

class RecurseVisitor implements EditCallback
{
    //--- EditCallback INTERFACE ------------------------------------------------

    public boolean visitAddDir(DeltaEditor sink, EditItem input, String copyPath, long copyRev)
            throws RepoException, IOException, SVNException
    {
        Check.checkWithMessage(input.isDirectory(), input.getPath() + " is not a directory");
        
        // The copy-from path and revision reach the sink unchanged; only the target path comes
        // from the item.
        sink.addDir(input.getPath(), copyPath, copyRev);
        return true;
    }

    public boolean visitOpenDir(DeltaEditor sink, EditItem input, long baseRev)
            throws RepoException, IOException, SVNException
    {
        Check.checkWithMessage(input.isDirectory(), input.getPath() + " is not a directory");
        
        // The base revision from the visit is passed on as given.
        sink.openDir(input.getPath(), baseRev);
        return true;
    }

    public void visitCloseDir(DeltaEditor sink, EditItem input)
            throws RepoException, IOException, SVNException
    {
        Check.checkWithMessage(input.isDirectory(), input.getPath() + " is not a directory");

        // The sink's closeDir has no path, so it closes the innermost open directory; visits must
        // nest the same way the sink calls do.
        sink.closeDir();
    }

    public boolean visitAddFile(DeltaEditor sink, EditItem input, String copyPath, long copyRev)
            throws RepoException, IOException, SVNException
    {
        Check.checkWithMessage(input.isFile(), input.getPath() + " is not a file");
        
        // As with directories, the copy-from details pass through unchanged.
        sink.addFile(input.getPath(), copyPath, copyRev);
        return true;
    }

    public boolean visitOpenFile(DeltaEditor sink, EditItem input, long baseRev)
            throws RepoException, IOException, SVNException
    {
        Check.checkWithMessage(input.isFile(), input.getPath() + " is not a file");

        sink.openFile(input.getPath(), baseRev);
        return true;
    }

    public void visitCloseFile(DeltaEditor sink, EditItem input, String md5Checksum)
            throws RepoException, IOException, SVNException
    {
        Check.checkWithMessage(input.isFile(), input.getPath() + " is not a file");

        // The file path and checksum are forwarded together, unlike closeDir.
        sink.closeFile(input.getPath(), md5Checksum);
    }
}

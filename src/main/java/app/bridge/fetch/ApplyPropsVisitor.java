/*
 * Handles each directory and file visit by having the EditItem drive the sink itself, instead of
 * calling the sink directly. Every add and open goes through EditItem.applyOpen and returns true,
 * and every close goes through applyClose. Before each step, Check.checkWithMessage is given
 * whether the item is the kind the callback names, with a message naming its path.
 */
package app.bridge.fetch;

import java.io.IOException;

import org.tmatesoft.svn.core.SVNException;

import app.errors.RepoException;
import app.soldevel.Check;

class ApplyPropsVisitor implements EditCallback
{
    //--- EditCallback INTERFACE ------------------------------------------------

    public boolean visitAddDir(DeltaEditor sink, EditItem input, String copyPath, long copyRev)
            throws RepoException, IOException, SVNException
    {
        Check.checkWithMessage(input.isDirectory(), input.getPath() + " is not a directory");
        
        // The copy-source arguments are not used here. On add, the item gets -1 as its revision,
        // while the open case below passes baseRev through.
        input.applyOpen(sink, -1);
        return true;
    }

    public boolean visitOpenDir(DeltaEditor sink, EditItem input, long baseRev)
            throws RepoException, IOException, SVNException
    {
        Check.checkWithMessage(input.isDirectory(), input.getPath() + " is not a directory");
        
        input.applyOpen(sink, baseRev);
        return true;
    }

    public void visitCloseDir(DeltaEditor sink, EditItem input)
            throws RepoException, IOException, SVNException
    {
        Check.checkWithMessage(input.isDirectory(), input.getPath() + " is not a directory");
        
        // Directories close with a null checksum; only the file close passes one on.
        input.applyClose(sink, null);
    }

    public boolean visitAddFile(DeltaEditor sink, EditItem input, String copyPath, long copyRev)
            throws RepoException, IOException, SVNException
    {
        Check.checkWithMessage(input.isFile(), input.getPath() + " is not a file");
        
        // The same add rule as for directories applies: copyPath and copyRev are dropped and -1 is
        // passed.
        input.applyOpen(sink, -1);
        return true;
    }

    public boolean visitOpenFile(DeltaEditor sink, EditItem input, long baseRev)
            throws RepoException, IOException, SVNException
    {
        Check.checkWithMessage(input.isFile(), input.getPath() + " is not a file");
        
        input.applyOpen(sink, baseRev);
        return true;
    }

    public void visitCloseFile(DeltaEditor sink, EditItem input, String md5Checksum)
            throws RepoException, IOException, SVNException
    {
        Check.checkWithMessage(input.isFile(), input.getPath() + " is not a file");
        
        // The checksum from the visit is forwarded to the item unchanged.
        input.applyClose(sink, md5Checksum);
    }
}
